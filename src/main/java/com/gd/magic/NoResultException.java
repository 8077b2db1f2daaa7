/*
 * A MagicException subtype that carries only a message and no cause.
 */
package com.gd.magic;

/**
 * 查询没有结果时抛出
 */
public class NoResultException extends MagicException {

    public NoResultException(String message) {
        super(message);
    }
}
