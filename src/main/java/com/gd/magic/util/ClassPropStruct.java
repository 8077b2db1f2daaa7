/*
 * Builds per-class lookup tables from java.beans introspection: property types, getters and
 * setters keyed by property name, plus the readable names. getValue and setValue look up the
 * accessor and invoke it reflectively. A missing accessor becomes a MagicException, and reflection
 * wrappers are removed so the caller sees the accessor's own exception.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类的属性结构信息(JavaBean的getter、setter), 由ReflectUtil缓存
 */
public class ClassPropStruct {

	/** 可读属性名(有getter), 不含class */
	private String[] propNames;

	/** 属性名->属性类型 */
	private Map<String, Class> propTypes = new HashMap<String, Class>();

	/** 属性名->getter */
	private Map<String, Method> getterMap = new HashMap<String, Method>();

	/** 属性名->setter */
	private Map<String, Method> setterMap = new HashMap<String, Method>();

	public ClassPropStruct(Class theClass) {
		BeanInfo info;
		try {
			info = Introspector.getBeanInfo(theClass);
		} catch (IntrospectionException e) {
			throw new MagicException(e);
		}
		List<String> names = new ArrayList<String>();
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			String name = pd.getName();
			// Skips the getClass pseudo-property and indexed-only properties, whose descriptor
			// reports no type.
			if ("class".equals(name) || pd.getPropertyType() == null) {
				continue;
			}
			propTypes.put(name, pd.getPropertyType());
			// Write-only properties get a type and a setter but are left out of propNames.
			if (pd.getReadMethod() != null) {
				getterMap.put(name, pd.getReadMethod());
				names.add(name);
			}
			if (pd.getWriteMethod() != null) {
				setterMap.put(name, pd.getWriteMethod());
			}
		}
		propNames = names.toArray(new String[names.size()]);
	}

	/**
	 * 可读属性名
	 */
	public String[] getPropNames() {
		return propNames;
	}

	/**
	 * 属性类型, 没有该属性时为null
	 */
	public Class getPropType(String propName) {
		return propTypes.get(propName);
	}

	/**
	 * Returns the internal maps, not copies, so changes made by callers alter this structure.
	 */
	public Map getGetterMap() {
		return getterMap;
	}

	public Map getSetterMap() {
		return setterMap;
	}

	/**
	 * 取属性值
	 */
	public Object getValue(Object obj, String propName) {
		Method m = getterMap.get(propName);
		// Unlike getPropType, an unknown name throws here instead of returning null.
		if (m == null) {
			throw new MagicException(obj.getClass().getName() + " has no readable property " + propName);
		}
		try {
			return m.invoke(obj, (Object[]) null);
		} catch (Exception e) {
			throw toRuntime(e);
		}
	}

	/**
	 * 设属性值
	 */
	public void setValue(Object obj, String propName, Object value) {
		Method m = setterMap.get(propName);
		if (m == null) {
			throw new MagicException(obj.getClass().getName() + " has no writable property " + propName);
		}
		try {
			// A null value for a primitive parameter makes invoke throw IllegalArgumentException,
			// which toRuntime passes through unchanged.
			m.invoke(obj, new Object[] { value });
		} catch (Exception e) {
			throw toRuntime(e);
		}
	}

	private static RuntimeException toRuntime(Exception e) {
		Throwable t = ExceptionUtil.trimInvocationException(e);
		// Runtime causes are rethrown as they are; checked ones such as IllegalAccessException are
		// wrapped in MagicException.
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new MagicException(t);
	}
}
