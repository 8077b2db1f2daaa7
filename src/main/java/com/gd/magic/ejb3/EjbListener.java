package com.gd.magic.ejb3;

import com.gd.magic.Entity;

import java.util.List;

/**
 * Ejb监听器
 */
public interface EjbListener {
    /**
     * 通知实体发生变化，作为广播
     */
    public void notifyEntityChanges(List<Entity> entities);

}
