/*
 * Wraps a cause in a fixed message: related data blocks deletion.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;

public class DelDataException extends MagicException {

    public DelDataException(Throwable cause){
        super("有关联数据，不能删除",cause);
    }
}
