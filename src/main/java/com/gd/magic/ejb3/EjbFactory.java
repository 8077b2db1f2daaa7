/*
 * Offers static entry points for querying, loading, saving, locking and deleting entities by
 * forwarding each call to a single EjbService. The class holds no state beyond that service
 * reference. Results, exceptions and transactional behaviour therefore all come from the service.
 * Almost every method passes its arguments through unchanged. The one exception is loadByStmt,
 * which drops its class argument.
 */
package com.gd.magic.ejb3;

import com.gd.magic.Entity;
import com.gd.magic.MagicFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;

import org.hibernate.Query;

/**
 * EJB事务管理处理，抽象EJB3接口的一些公共方法
 *
 * 调用方式:EjbFactory.createQuery(stmt).list();
 *
 */
public abstract class EjbFactory {

    /**
     * Fetched once during class initialization, so MagicFactory must be able to supply an
     * EjbService before any method here is first used; a failure at that point makes the whole
     * class unusable.
     */
    static EjbService service = MagicFactory.getService(EjbService.class);

    /**
     * 转换成HQL查询
     */
    public static Query createQuery(String stmt) {
        // Only builds the Query; nothing runs until the caller executes it, for example with
        // list().
        return service.createQuery(stmt);
    }

    /**
     * 当前连接
     */
    public static Connection currentConnection() {
        return service.currentConnection();
    }

    /**
     * 删除缓存
     */
    public static void evict(Object obj) {
        service.evict(obj);
    }

    /**
     * 执行语句
     */
    public static int execute(String sql, Object[] values) {
        return service.execute(sql, values);
    }

    /**
     * 传统方式查询
     */
    public static List find(String hql) {
        // The version without parameters suits HQL that has no placeholders; the overload below
        // passes its parameter array along unchanged.
        return service.find(hql);
    }

    /**
     * 传统HQL查询
     */
    public static List find(String hql, Object[] params) {
        return service.find(hql,params);
    }

    /**
     * 按类型一次性加载所有
     */
    public static List findAll(Class entityClass) {
        return service.findAll(entityClass);
    }

    /**
     * 按单个字段找到类列表
     */
    public static List findByField(Class entityClass, String field, Object value) {
        // Single-field form of findByFields; both forward to their own service methods.
        return service.findByField(entityClass, field, value);
    }

    /**
     * 按字段列表找到列表
     */
    public static List findByFields(Class entityClass, String[] fields, Object[] values) {
        // fields and values are handed over as two parallel arrays, matched by position.
        return service.findByFields(entityClass, fields, values);
    }

    /**
     * 将数据保存到DB
     */
    public static void flush() {
        service.flush();
    }

    /**
     * 利用名字得到类
     */
    public static Class getClassBySimpleName(String classShort) {
        return service.getClassBySimpleName(classShort);
    }

    /**
     * 取真实类型
     */
    public static Class getEntityClass(Object obj) {
        return service.getEntityClass(obj);
    }

    /**
     * 取懒加载对象
     */
    public static <T> T getReference(Class<T> entityClass, Serializable id) {
        return service.getReference(entityClass, id);
    }

    /**
     * 取root类
     */
    public static Class getRootClass(Object obj) {
        return service.getRootClass(obj);
    }

    /**
     * 根据ID主键装载得到Bean
     */
    public static <T> T load(Class<T> entityClass, Serializable id) {
        return service.load(entityClass, id);
    }

    /**
     * 按主键加载
     */
    public static Object load(String className, Serializable id) {
        return service.load(className, id);
    }

    /**
     * 通过属性值得到类
     */
    public static <T> T loadByField(Class<T> entityClass, String field, Object value) {
        return service.loadByField(entityClass, field, value);
    }

    /**
     * 通过属性值得到类,加载单个
     */
    public static <T> T loadByFields(Class<T> entityClass, String[] fields, Object[] values) {
        return service.loadByFields(entityClass, fields, values);
    }

    /**
     * 通过HQL语句得到类,加载单个
     */
    public static Object loadByStmt(Class entityClass, String stmt, Object[] params) {
        // entityClass is not forwarded; only the statement and parameters reach the service, so
        // what is returned depends on the HQL alone.
        return service.loadByStmt(stmt, params);
    }

    /**
     * 把entity实体锁上当前数据，防止数据修改,请在被保存对象上调用本函数
     */
    public static void lock(Entity entity) {
        service.lock(entity);
    }

    /**
     * 合并
     */
    public static void merge(Entity object) {
        service.merge(object);
    }

    /**
     * 保存新对象
     */
    public static void persist(Entity object) {
        service.persist(object);
    }

    /**
     * 保存或更新
     */
    public static void persistOrMerge(Entity entity) {
        // Lets callers hand over an entity without deciding between persist and merge themselves.
        service.persistOrMerge(entity);
    }

    /**
     * 刷新
     */
    public static void refresh(Entity object) {
        service.refresh(object);
    }

    /**
     * 刷新,并加锁,请在被保存对象上调用本函数
     */
    public static void refreshAndLock(Entity object) {
        // Combines refresh and lock in one service call, in place of separate refresh and lock
        // calls.
        service.refreshAndLock(object);
    }

    /**
     * 删除
     */
    public static void remove(Entity object) {
        service.remove(object);
    }

    /**
     * 按字段列表删除
     */
    public static void removeByFields(Class entityClass, String[] fields, Object[] values) {
        service.removeByFields(entityClass, fields, values);
    }

    /**
     * 根据ID主键删除
     */
    public static void removeById(Class entityClass, Serializable id) {
        // Deletes by class and primary key without the caller loading the entity first.
        service.removeById(entityClass, id);
    }

    /**
     * Single-field form of removeByFields; it calls the service's own removeByField rather than
     * wrapping the field and value into arrays.
     */
    public static void removeByField(Class entityClass, String field, Object value) {
        service.removeByField(entityClass, field, value);
    }

}
