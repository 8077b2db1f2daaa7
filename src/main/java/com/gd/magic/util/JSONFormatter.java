/*
 * Serializes objects to JSON text by recursive dispatch in appendValue. Null, strings, numbers and
 * booleans, dates, view objects, maps, collections, iterators and arrays each go to a writer that
 * appends to one shared StringBuilder, and anything else is written as its quoted toString. View
 * objects are written from the cached bean structure and skip values that are not simple types, so
 * nested beans are not descended into.
 */
package com.gd.magic.util;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON格式化器, 产生的文本可由JSONParser读回, 也可在浏览器中eval。
 * <p/>
 * ViewObject(包括Entity)写成其属性的对象; Entity的Collection、数组属性不输出, 引用的Entity写成其id;
 * 数组、Collection、Iterator写成数组; Map写成对象; 日期写成 new Date(毫秒) 或毫秒数。
 */
public class JSONFormatter {

	/**
	 * 将对象转换成JSON字符串, 日期写成毫秒数
	 */
	public static String objectToStr(Object object) {
		return objectToStr(object, false);
	}

	/**
	 * 将对象转换成JSON字符串
	 * 
	 * @param object
	 *            需要转换的对象
	 * @param jsDate
	 *            true: 日期写成 new Date(毫秒) (供浏览器eval); false: 日期写成毫秒数
	 * @return 转换后的JSON字符串
	 */
	public static String objectToStr(Object object, boolean jsDate) {
		StringBuilder buf = new StringBuilder();
		appendValue(buf, object, jsDate);
		return buf.toString();
	}

	private static void appendValue(StringBuilder buf, Object object, boolean jsDate) {
		if (object == null) {
			buf.append(JSONParser.NULL);
		} else if (object instanceof String || object instanceof Character) {
			appendString(buf, object.toString());
		} else if (object instanceof Number || object instanceof Boolean) {
			// Numbers and booleans are written unquoted through toString, e.g. Boolean.TRUE gives
			// true.
			buf.append(object);
		} else if (object instanceof Date) {
			long time = ((Date) object).getTime();
			if (jsDate) {
				buf.append("new Date(").append(time).append(')');
			} else {
				buf.append(time);
			}
		} else if (object instanceof ViewObject) {
			// Tested before Map and Collection, so a view object that implements either one is
			// still written by its properties.
			appendViewObject(buf, (ViewObject) object, jsDate);
		} else if (object instanceof Map) {
			appendMap(buf, (Map) object, jsDate);
		} else if (object instanceof Collection) {
			appendIterator(buf, ((Collection) object).iterator(), jsDate);
		} else if (object instanceof Iterator) {
			// Writing an Iterator consumes it, so it cannot be written a second time.
			appendIterator(buf, (Iterator) object, jsDate);
		} else if (object.getClass().isArray()) {
			// Also covers primitive arrays, since Array.get boxes each element, e.g. int[]{1,2}
			// gives [1,2].
			appendArray(buf, object, jsDate);
		} else {
			appendString(buf, object.toString());
		}
	}

	private static void appendArray(StringBuilder buf, Object array, boolean jsDate) {
		buf.append('[');
		for (int i = 0, n = Array.getLength(array); i < n; i++) {
			if (i > 0) {
				buf.append(',');
			}
			appendValue(buf, Array.get(array, i), jsDate);
		}
		buf.append(']');
	}

	private static void appendIterator(StringBuilder buf, Iterator iterator, boolean jsDate) {
		buf.append('[');
		for (int i = 0; iterator.hasNext(); i++) {
			if (i > 0) {
				buf.append(',');
			}
			appendValue(buf, iterator.next(), jsDate);
		}
		buf.append(']');
	}

	private static void appendMap(StringBuilder buf, Map map, boolean jsDate) {
		buf.append('{');
		int i = 0;
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (i++ > 0) {
				buf.append(',');
			}
			// Keys become quoted strings through String.valueOf, so a null key is written as
			// "null".
			appendString(buf, String.valueOf(entry.getKey()));
			buf.append(':');
			appendValue(buf, entry.getValue(), jsDate);
		}
		buf.append('}');
	}

	/**
	 * 按属性输出对象, 规则同XMLFormatter: Entity不输出Collection、数组属性, 引用的Entity输出id;
	 * 值不是XMLFormatter.isSimpleType的属性不输出
	 */
	private static void appendViewObject(StringBuilder buf, ViewObject obj, boolean jsDate) {
		ClassPropStruct ps = ReflectUtil.getClassPropStruct(obj.getClass());
		buf.append('{');
		try {
			String[] names = ps.getPropNames();
			int j = 0;
			for (int i = 0; i < names.length; i++) {
				String pName = names[i];
				Method m = (Method) ps.getGetterMap().get(pName);
				// The getter's declared return type, not the runtime value, decides the
				// Entity-specific skips below.
				Class type = m.getReturnType();

				if (obj instanceof Entity && (Collection.class.isAssignableFrom(type) || type.isArray())) {
					continue;
				}

				Object element = m.invoke(obj, (Object[]) null);

				if (obj instanceof Entity && Entity.class.isAssignableFrom(type)) {
					if (element != null) {
						// A referenced Entity is replaced by its id, so the simple-type check
						// below tests the id, not the entity.
						element = ((Entity) element).getId();
					}
				}

				// Null values are still written as null; only non-null values of types that are
				// not simple are dropped.
				if (element != null && !XMLFormatter.isSimpleType(element.getClass())) {
					continue;
				}

				// j counts only the properties actually written, so skipped properties leave no
				// stray comma.
				if (j++ > 0) {
					buf.append(',');
				}
				appendString(buf, pName);
				buf.append(':');
				appendValue(buf, element, jsDate);
			}
		} catch (RuntimeException re) {
			// Runtime exceptions from getters pass through; checked reflection failures are
			// unwrapped and wrapped in MagicException.
			throw re;
		} catch (Exception ex) {
			throw new MagicException(ExceptionUtil.trimInvocationException(ex));
		}
		buf.append('}');
	}

	/**
	 * 输出双引号括起的字串: 转义\、"和控制字符
	 */
	private static void appendString(StringBuilder buf, String s) {
		buf.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				buf.append("\\\\");
				break;
			case '"':
				buf.append("\\\"");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\b':
				buf.append("\\b");
				break;
			case '\f':
				buf.append("\\f");
				break;
			default:
				if (c < ' ') {
					buf.append("\\u00");
					buf.append(Character.forDigit((c >> 4) & 0x0F, 16));
					buf.append(Character.forDigit(c & 0x0F, 16));
				} else {
					buf.append(c);
				}
			}
		}
		buf.append('"');
	}
}
