/*
 * Runtime-kept class annotation giving an entity's table name, whether it can be changed and a
 * cache usage string; each attribute has a default.
 */
package com.gd.magic.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体类的映射定义
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
    String tableName() default "";

    boolean mutable() default true;

    String cacheUsage() default "";
}
