/*
 * Runtime-kept field annotation whose attributes tune one entity column: sizes, uniqueness,
 * indexing, nullability, whether updates touch it, an explicit column name, a dictionary name and
 * a transient flag; every attribute has a default.
 */
package com.gd.magic.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体属性的列定义
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    int size() default 0;

    int maxSize() default 0;

    boolean unique() default false;

    boolean index() default false;

    boolean foriegnIndex() default true;

    boolean notNull() default false;

    boolean update() default true;

    String columnName() default "";

    String dict() default "";

    boolean isTransient() default false;
}
