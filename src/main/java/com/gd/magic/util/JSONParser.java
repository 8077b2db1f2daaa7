/*
 * Converts JSON-like text into Java values of a requested type. strToObject is the dispatcher. It
 * trims the input, turns null or empty text into null or a primitive default, and then routes by
 * target class to strToNumber, strToMap, strToCollection, strToArray or strToViewObject. Each of
 * these splits the text with a JSONTokener and calls strToObject again on every element's raw
 * text, so nested values are handled by recursion. strToParams applies the same element parsing to
 * a positional argument list.
 */
package com.gd.magic.util;

import com.gd.magic.AssignedIdEntity;
import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.magic.ejb3.EjbFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class JSONParser {
	static byte byteDefault = 0;

	static short shortDefault = 0;

	static int intDefault = 0;

	static long longDefault = 0;

	static float floatDefault = 0;

	static double doubleDefault = 0;

	static boolean booleanDefault = false;

	static char charDefault = 0;

	/**
	 * Maps each primitive class to its zero value, so a missing or empty primitive slot gets a
	 * boxed 0 or false instead of null, which could not be unboxed into a primitive.
	 */
	static Map defaultValues;
	static {
		defaultValues = new HashMap();
		defaultValues.put(byte.class, byteDefault);
		defaultValues.put(short.class, shortDefault);
		defaultValues.put(int.class, intDefault);
		defaultValues.put(long.class, longDefault);
		defaultValues.put(float.class, floatDefault);
		defaultValues.put(double.class, doubleDefault);
		defaultValues.put(boolean.class, booleanDefault);
		defaultValues.put(char.class, charDefault);
	}

	/**
	 * Returns one value per entry of types, in order. An empty slot (a comma with no value) gets
	 * the primitive default or stays null. Entries beyond types.length are never read, and a null
	 * strParams yields all defaults. Example: "[5,,x]" with (int, int, String) gives {5, 0, "x"}.
	 */
	public static Object[] strToParams(String strParams,Class<?>[] types) {
		Object[] params = new Object[types.length];

		int i = 0;
		if (strParams != null) {
			JSONTokener x = new JSONTokener(strParams);
			if (x.nextClean() != '[') {
				throw new JSONFormatException(
						"A Collections text must start with '['");
			}
			if (x.nextClean() != ']') {
				x.back();
				boolean todo = true;
				while ((i < types.length) && todo) {
					char c = x.nextClean();
					// A comma where a value should be marks a hole; back() leaves the comma for
					// the separator switch below to consume.
					if (c == ',') {
						x.back();
						if (types[i].isPrimitive()) {
							params[i] = defaultValues.get(types[i]);
						}
						i++;
					} else {
						x.back();
						params[i] = strToObject(x.nextValue(),types[i]);
						i++;
					}
					switch (x.nextClean()) {
					case ';':
					case ',':
						// A separator directly followed by ']' is accepted as a trailing comma and
						// ends the list.
						if (x.nextClean() == ']') {
							todo = false;
						} else {
							x.back();
						}
						break;
					case ']':
						todo = false;
						break;
					default:
						throw new JSONFormatException("Expected a ',' or ']'");
					}
				}
			}
		}
		// i counts the slots consumed, so this loop fills only the parameters the text did not
		// supply.
		for (int j = i; j < types.length; j++) {
			if (types[j].isPrimitive()) {
				params[j] = defaultValues.get(types[j]);
			}
		}
		return params;
	}

	/**
	 * Parses with keepHole set so that empty slots become null elements and elements keep their
	 * positions. A hole in an array of a primitive component type reaches Array.set as null, which
	 * throws IllegalArgumentException.
	 */
	public static Object strToArray(String str, Class<?> arrayClass) {
		if (!arrayClass.isArray()) {
			throw new MagicException("not a array type : " + arrayClass);
		}
		Class<?> pojoClass = arrayClass.getComponentType();

		List<?> list = (List<?>) strToCollection(str, List.class, pojoClass, true);

		Object array = Array.newInstance(pojoClass, list.size());
		for (int i = 0; i < list.size(); i++) {
			Array.set(array, i, list.get(i));
		}

		return array;
	}

	public static Collection<?> strToCollection(String strIn,
			Class<?> colClass, Class<?> pojoClass) {
		return strToCollection(strIn, colClass, pojoClass, false);
	}

	/**
	 * For an interface or abstract class, picks the first of TreeSet, HashSet or ArrayList that
	 * fits, in that order. Otherwise it creates colClass through its no-arg constructor. Elements
	 * are converted to pojoClass; holes are added as null only when keepHole is true, and "[]"
	 * returns the empty collection.
	 */
	public static Collection<?> strToCollection(String strIn,
			Class<?> colClass, Class<?> pojoClass, boolean keepHole) {
		Collection valueSet = null;
		if (colClass.isInterface()
				|| ((colClass.getModifiers() & Modifier.ABSTRACT) != 0)) {
			if (SortedSet.class.isAssignableFrom(colClass)) {
				valueSet = new TreeSet();
			} else if (Set.class.isAssignableFrom(colClass)) {
				valueSet = new HashSet();
			} else if (List.class.isAssignableFrom(colClass)) {
				valueSet = new ArrayList();
			} else if (Collection.class.isAssignableFrom(colClass)) {
				valueSet = new ArrayList();
			} else {
				throw new MagicException("not supported Collection type :"
						+ colClass);
			}
		} else {
			try {
				valueSet = (Collection) colClass.newInstance();
			} catch (Exception e) {
				throw new MagicException(e);
			}
		}

		JSONTokener x = new JSONTokener(strIn);
		if (x.nextClean() != '[') {
			throw new JSONFormatException("A Collections text must start with '['");
		}
		if (x.nextClean() == ']') {
			return valueSet;
		}
		x.back();
		while (true) {
			char c = x.nextClean();
			if (c == ',') {
				x.back();
				if (keepHole) {
					valueSet.add(null);
				}
			} else {
				x.back();
				valueSet.add(strToObject(x.nextValue(), pojoClass));
			}
			switch (x.nextClean()) {
			case ';':
			case ',':
				if (x.nextClean() == ']') {
					return valueSet;
				}
				x.back();
				break;
			case ']':
				return valueSet;
			default:
				throw new JSONFormatException("Expected a ',' or ']'");
			}
		}
	}

	/**
	 * Keys are the raw text of each key token, and values are converted to valueClass; a null
	 * valueClass lets strToObject choose map, list or string. Key and value may be separated by
	 * ':', '=' or '=>', pairs by ',' or ';', and a trailing separator before '}' is allowed. A
	 * repeated key keeps its last value.
	 */
	public static Map strToMap(String strIn,Class<?> valueClass) {
		JSONTokener x = new JSONTokener(strIn);
		Map map = new HashMap();

		if (x.nextClean() != '{') {
			throw new JSONFormatException("A Map text must begin with '{'");
		}
		char c;
		String key;

		for (;;) {
			switch (x.nextClean()) {
			// '\0' is what the tokener returns past the end of the text, so an unclosed object
			// ends here rather than looping forever.
			case '\0':
				throw new JSONFormatException(
						"A JSONObject text must end with '}'");
			case '}':
				return map;
			default:
				x.back();
				key =  x.nextValue().toString();
			}

			/*
			 * The key is followed by ':'. We will also tolerate '=' or '=>'.
			 */

			c = x.nextClean();
			if (c == '=') {
				if (x.next() != '>') {
					x.back();
				}
			} else if (c != ':') {
				throw new JSONFormatException("Expected a ':' after a key");
			}
			map.put(key, strToObject(x.nextValue(), valueClass));

			/*
			 * Pairs are separated by ','. We will also tolerate ';'.
			 */

			switch (x.nextClean()) {
			case ';':
			case ',':
				if (x.nextClean() == '}') {
					return map;
				}
				x.back();
				break;
			case '}':
				return map;
			default:
				throw new JSONFormatException("Expected a ',' or '}'");
			}
		}
	}

	/**
	 * Empty text reads as zero. Primitive and boxed classes share a branch, so int.class and
	 * Integer.class both give an Integer. Malformed or out-of-range text throws
	 * NumberFormatException from the wrapper constructor; for example, "300" fails for byte.
	 */
	public static Number strToNumber(String strIn, Class<?> numberClass) {
		if (strIn.length() == 0) {
			strIn = "0";
		}
		Number value = null;
		if (numberClass == byte.class || numberClass == Byte.class) {
			value = new Byte(strIn);
		} else if (numberClass == short.class || numberClass == Short.class) {
			value = new Short(strIn);
		} else if (numberClass == int.class || numberClass == Integer.class) {
			value = new Integer(strIn);
		} else if (numberClass == long.class || numberClass == Long.class) {
			value = new Long(strIn);
		} else if (numberClass == float.class || numberClass == Float.class) {
			value = new Float(strIn);
		} else if (numberClass == double.class || numberClass == Double.class) {
			value = new Double(strIn);
		} else {
			throw new MagicException("Not supported Number type :" + numberClass);
		}

		return value;
	}

	public static <T> T strToObject(String strIn,Class<T> klass) {
		return strToObject(strIn,klass,null);
	}
	
	/**
	 * 字串->对象
	 * @param str 字串
	 * @param klass 类型
	 * @return 对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T strToObject(String str, Class<T> klass , Class compType) {
		// The literal text null is treated like a missing value.
		if (str == null || str.equals(NULL)) {
			if (klass != null && klass.isPrimitive())
				return (T) defaultValues.get(klass);
			return null;
		}
		// 保留空格
		if (klass != String.class)
			str = str.trim();
		// Text that was all spaces is empty after the trim above and is treated as a missing
		// value.
		if (str.length() == 0) {
			if (klass != null && klass.isPrimitive()) {
				return (T) defaultValues.get(klass);
			} else {
				return null;
			}
		}

		// With no target type, the shape of the text decides: braces give a Map, brackets give a
		// List of untyped values, and anything else stays a string. Bracketed text that fails to
		// parse also falls back to the string.
		if (klass == null || klass == Object.class) {
			try {
				if (str.charAt(0) == '{' && str.charAt(str.length() - 1) == '}') {
					return (T) strToMap(str,null);
				} else if (str.charAt(0) == '['
						&& str.charAt(str.length() - 1) == ']') {
					return (T) strToCollection(str, List.class, null);
				} else {
					return (T) str;
				}
			} catch (JSONFormatException e) {
				// 格式不对，视为字串
				return (T) str;
			}
		}

		if (klass == String.class)
			return (T) str;
		if (klass == char.class || klass == Character.class) {
			if (str.length() == 1) {
				return (T) new Character(str.charAt(0));
			} else {
				throw new MagicException("转换Character失败,长度超过1:" + str);
			}
		}
		// Boolean.valueOf returns true only for "true", ignoring case; any other text yields false
		// rather than an error.
		if (klass == boolean.class || klass == Boolean.class) {
			return (T) Boolean.valueOf(str);
		}
		// Only primitives other than char and boolean reach here, so all of them go to
		// strToNumber.
		if (klass.isPrimitive() || Number.class.isAssignableFrom(klass)) {
			return (T) strToNumber(str, klass);
		} else if (Date.class.isAssignableFrom(klass)) {
			// Accepts "new Date(ms)", then a bare millisecond count, and finally any text
			// FormatUtil.parseDate handles. For "new Date(1000)", the text between '(' and the
			// last character is parsed, giving 1000.
			if (str.startsWith("new Date(")){
				return (T) new Date(Long.parseLong(str.substring(str.indexOf("(")+1,str.length()-1)));
			}else{
				try {
					return (T) new Date(Long.parseLong(str));
				} catch (Exception e) {
					return (T) FormatUtil.parseDate(str);
				}
			}
		} else if (ViewObject.class.isAssignableFrom(klass)) {
			return (T) strToViewObject(str, klass);
		} else if (Map.class.isAssignableFrom(klass)) {
			// compType is the element or value type for containers. The two-argument overload
			// passes null, which leaves elements untyped.
			return (T) strToMap(str,compType);
		} else if (Collection.class.isAssignableFrom(klass)) {
			return (T) strToCollection(str, klass , compType);
		} else if (Iterator.class.isAssignableFrom(klass)) {
			// An Iterator target is produced by parsing into a collection and returning that
			// collection's iterator.
			Collection col = strToCollection(str, Collection.class,compType);
			return (T) col.iterator();
		} else if (klass.isArray()) {
			return (T) strToArray(str, klass);
		}

		throw new MagicException(klass + " is not supported for JSON");
	}

	public static final String NULL = "null";

	/**
	 * Values are first read as raw strings. For an Entity with a non-null id, the instance is
	 * loaded by that id (Integer for AssignedIdEntity, Long otherwise), and a missing row throws;
	 * otherwise a new instance is created. Each remaining key that has a setter is converted to
	 * the property type, and keys without a setter are skipped. Entity-typed properties receive a
	 * reference by id instead of a parsed object.
	 */
	public static Object strToViewObject(String str, Class<?> klass) {
		Map attrMap = strToMap(str,String.class);
		Object obj = null;
		try {
			if (Entity.class.isAssignableFrom(klass) && attrMap.containsKey("id")) {
				String loadedId = (String) attrMap.get("id");
				if (loadedId !=null){
					if (AssignedIdEntity.class.isAssignableFrom(klass)){
						obj = EjbFactory.load(klass, Integer.valueOf(Integer.parseInt(loadedId)));
					}else{
						obj = EjbFactory.load(klass, Long.valueOf(Long.parseLong(loadedId)));
					}
				
					if (obj == null) {
						throw new MagicException("No Entity " + klass + "(id=" + loadedId + ")");
					}
				}
				// Removing id keeps it from being written through a setter later, including when
				// its value was null and a fresh instance is created.
				attrMap.remove("id");
			}
			if (obj == null) {
				obj = klass.newInstance();
			}
			ClassPropStruct info = ReflectUtil.getClassPropStruct(klass);
			for (Object key : attrMap.keySet()) {
				String attrName = (String) key;
				String strValue = (String) attrMap.get(attrName);
				Method wMethod = (Method) info.getSetterMap().get(attrName);
				if (wMethod == null) {
					continue;
				}
				Class propType = info.getPropType(attrName);
				if (Entity.class.isAssignableFrom(propType)){
					Object ref = null;
					if (strValue != null){
						if (AssignedIdEntity.class.isAssignableFrom(propType)){
							ref = EjbFactory.getReference(propType, Integer.parseInt(strValue));
						}else{
							ref = EjbFactory.getReference(propType, Long.parseLong(strValue));									
						}
					}
					wMethod.invoke(obj, ref);
				}else{
					Object value = strToObject(strValue, propType);
					wMethod.invoke(obj, value);
				}
			}
			return obj;
		}catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MagicException(e);
		}
	}

	
}
