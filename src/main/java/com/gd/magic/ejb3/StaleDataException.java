/*
 * A MagicException subtype that always carries both a message and the underlying cause.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;

/**
 * 乐观锁冲突且无法通过重做事务解决时抛出
 */
public class StaleDataException extends MagicException {

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
