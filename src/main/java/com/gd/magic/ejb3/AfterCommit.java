/*
 * Callback contract whose flag reports whether the finished transaction succeeded.
 */
package com.gd.magic.ejb3;

public interface AfterCommit {
    /**
     * 在当前事务结束后执行
     */
    public void execute(boolean succeed);
}
