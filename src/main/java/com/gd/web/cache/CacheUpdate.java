/*
 * Runtime method annotation naming the entity class, and optionally a field and a value expression
 * over the parameters bound as p, whose changes invalidate a method's cached output.
 */
package com.gd.web.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheUpdate {
	/**
	 * 关联的实体类
	 * @return
	 */
	Class entity();
	/**
	 * 关联的字段名,如果会要更新整个entity的数据,则这里设置为""
	 * @return
	 */
	String field() default "";
	/**
	 * 表达式,方法参数绑定为p,表达式的取值为组字段
	 * @return
	 */
	String value() default "";
}
