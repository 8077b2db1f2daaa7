/*
 * Unchecked exception used across the framework; the three constructors pass a message, a cause or
 * both straight to RuntimeException.
 */
package com.gd.magic;

/**
 * 框架的运行期异常
 */
public class MagicException extends RuntimeException {

    public MagicException(String message) {
        super(message);
    }

    public MagicException(Throwable cause) {
        super(cause);
    }

    public MagicException(String message, Throwable cause) {
        super(message, cause);
    }
}
