/*
 * Runtime method annotation that enables disk caching of a method's reply, with a lifetime in
 * seconds (default 3600) and CacheUpdate rules for early invalidation.
 */
package com.gd.web.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodCache {
	/**
	 * 默认为1小时,如果该值大于0,那么在xx秒以后,可以删除该页面缓存
	 */
	long secondsToLive() default 60*60;

	boolean eternal() default false;

	/**
	 * 配置相关的实体和字段的自动更新
	 */
	CacheUpdate [] autoUpdates() default {};
}
