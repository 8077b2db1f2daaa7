package com.gd.magic;

import com.gd.magic.ejb3.EjbFactory;

import java.io.Serializable;

public abstract class Entity implements ViewObject{
    public static final String ID_NAME = "id";

    public static Class entityClass(Object o){
        return EjbFactory.getEntityClass(o);
    }
    
    /**
     * Same lookup as entityClass. equals and hashCode use this one.
     */
    public static Class rootClass(Object o){
        return EjbFactory.getEntityClass(o);
    }
    
    public abstract Serializable getId();
    
    /**
     * Equal when the other's id is non-null and equal to this id and both resolve to the same
     * class. Unsaved instances are equal only to themselves.
     */
    public boolean equals(Object obj){
        if(this == obj) return true;
        else if(obj instanceof Entity){
            Entity e = (Entity)obj;
            if(e.getId() != null && e.getId().equals(this.getId())){
                if(rootClass(e) == rootClass(this)) return true;
            }
        }
        return false;
    }

    public int getVersion(){
        return 0;
    }
    
    /**
     * Matches equals. Unsaved instances use the identity hash, so the hash changes once an id is
     * set. Do not keep unsaved entities in hash sets.
     */
    public int hashCode() {
        Serializable id = getId();
        if(id == null) return super.hashCode();
        
        return rootClass(this).hashCode() * 1000 + id.hashCode();
    }

    /**
     * 从EntityManager里删除本实例
     */
    public final void evict(){
        EjbFactory.evict(this);
    }
    
    /**
     * 代表本实体是否已持久化,如果getId()返回null则代表没有持久化
     */
    public boolean isPersistant(){
        return getId() != null;
    }
    
    public final void lock(){
        EjbFactory.lock(this);
    }

    public final void merge(){
        EjbFactory.merge(this);
    }

    public void postRemove(){}
    
    public void postUpdate(boolean isCreate){}

    public void preRemove(){}
    
    public void preUpdate(boolean isCreate){}

    /**
     * 将实例在数据库里的最新数据刷新到本实例
     */
    public final void refresh(){
        EjbFactory.refresh(this);
    }
    
    public final void refreshAndLock(){
        EjbFactory.refreshAndLock(this);
    }

    public final void persist(){
        EjbFactory.persist(this);
    }
    
    public final void persistOrMerge(){
        EjbFactory.persistOrMerge(this);
    }
    
    /**
     * Instances with a null id are skipped rather than passed on.
     */
    public final void remove(){
        if(getId() != null) {
            EjbFactory.remove(this);
        }
    }
    
    @Override
    public String toString(){
        return getClass()+"@[id="+getId()+"]";
    }
}
