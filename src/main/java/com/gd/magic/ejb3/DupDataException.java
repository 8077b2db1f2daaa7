/*
 * Wraps a cause in a fixed message: a column constraint blocks insertion.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;

public class DupDataException extends MagicException {

    public DupDataException(Throwable cause){
        super("违反表列约束条件，不能插入",cause);
    }
}
