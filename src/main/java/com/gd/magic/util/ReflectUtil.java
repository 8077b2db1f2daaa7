/*
 * Reads and writes bean properties by reflection through ClassPropStruct objects, one per class,
 * kept in a static ConcurrentHashMap. Property lookups, dotted-path reads and writes all start
 * with getClassPropStruct; a separate helper formats a method as a short signature.
 */
package com.gd.magic.util;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectUtil {
	/**
	 * 提取类的结构信息
	 * 
	 * @param theClass
	 */
	public static ClassPropStruct getClassPropStruct(Class theClass) {
		ClassPropStruct ps = (ClassPropStruct) structCache.get(theClass);

		// Builds the structure on a cache miss and stores it, so later calls for the same class
		// get the stored instance back.
		if (ps == null) {
			ps = new ClassPropStruct(theClass);
			structCache.put(theClass, ps);
		}

		return ps;
	}

	/**
	 * 获得方法的简单表述
	 */
	public static String getMethodSimpleName(Method m) {
		StringBuilder sb = new StringBuilder();

		String temp, className;

		temp = m.getDeclaringClass().getName();
		// Keeps the text after the last '.', so a method declared on java.lang.String gives a
		// result such as "String.substring(int,int)".
		className = temp.substring(temp.lastIndexOf(".") + 1);

		sb.append(className + ".");
		sb.append(m.getName() + "(");

		Type[] ps = m.getGenericParameterTypes();

		for (int i = 0; i < ps.length; i++) {
			// Plain classes print their simple name; generic types such as List<String> fall back
			// to Type.toString, which gives the qualified form.
			sb.append((ps[i] instanceof Class) ? ((Class) ps[i]).getSimpleName()
					: ps[i].toString());

			if (i < ps.length - 1)
				sb.append(",");
		}

		sb.append(")");

    	return sb.toString();
    }
	/**
	 * 获得定义的属性名称（即getter，setter方法）
	 */
	public static String[] getPropertyNames(Class theClass) {
		ClassPropStruct ps = getClassPropStruct(theClass);
		return ps.getPropNames();
	}

	public static Class getPropType(Class theClass, String propName) {
		ClassPropStruct ps = getClassPropStruct(theClass);
		return ps.getPropType(propName);
	}

	public static Object getPropValue(Object object, String propertyName) {
		if (propertyName.indexOf(".") < 0) {
			ClassPropStruct ps = getClassPropStruct(object.getClass());
			return ps.getValue(object, propertyName);
		} else {
			// A path such as "order.customer.name" is read one segment at a time, using the
			// runtime class of the current object each time; a null partway through returns null
			// instead of failing.
			String[] tokens = propertyName.split("\\.");
			Object theObject = object;

			for (String tk : tokens) {
				if (theObject == null)
					return null;

				ClassPropStruct ps = getClassPropStruct(theObject.getClass());
				theObject = ps.getValue(theObject, tk);
			}

			return theObject;
		}

	}

	public static boolean isPublic(Class clazz, Member member) {
		// True only when both the member and the class are declared public.
		if (!(Modifier.isPublic(member.getModifiers()) && Modifier
				.isPublic(clazz.getModifiers())))
			return false;
		return true;
	}

	public static void setPropValue(Object object, String propertyName,
			Object propertyValue) {
		ClassPropStruct ps = getClassPropStruct(object.getClass());
		ps.setValue(object, propertyName, propertyValue);
	}

	// key:类， value:结构信息
	private static Map structCache = new ConcurrentHashMap();
}
