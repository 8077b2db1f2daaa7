/*
 * Renders an object graph as indented XML text inside a <data> root and chooses output by the
 * runtime type of each value. appendValue is the hub: scalars are written inline, while view
 * objects, maps, collections, iterators and arrays go to helpers that call appendValue again for
 * each child with a deeper indent. A child is written only if isSimpleType accepts its type; other
 * values are skipped with no output. Each helper reads the buffer's last character, which works
 * because objectToStr writes "<data>" first.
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

import org.apache.commons.lang.time.FastDateFormat;

/**
 * XML格式化器
 */
public class XMLFormatter {

	/**
	 * 为指定的数组添加标记
	 * 
	 * @param buf
	 *            标记数组以及元素将被添加到此缓存中
	 * @param array
	 *            指定的数组
	 * @param indentLength
	 *            缩进长度
	 */
    private static void appendArray(StringBuffer buf, Object array,
        int indentLength) {

        // Null elements and elements of unsupported types add nothing, though a newline may still
        // be written before them; elements are written one after another with no tag for each
        // element.
        for (int i = 0, n = Array.getLength(array); i < n; i++) {
            Object element = Array.get(array, i);

            if (buf.charAt(buf.length() - 1) != '\n')
                buf.append('\n');

            if (element == null
                || (element != null && XMLFormatter.isSimpleType(element
                    .getClass())))
                XMLFormatter.appendValue(buf, element, indentLength);
        }
    }

	/**
	 * 根据indentLength指定的长度创建相应的空格用于缩进
	 * 
	 * @param indentLength
	 *            缩进长度
	 * @return 上述length指定长度的空格
	 */
    private static String indent(int indentLength) {
        return StringUtil.lengthFix("", indentLength, ' ', true);
    }

	/**
	 * 为指定的迭代器添加标记
	 * 
	 * @param buf
	 *            标记迭代器以及元素将被添加到此缓存中
	 * @param iterator
	 *            指定的迭代器
	 * @param indentLength
	 *            缩进长度
	 */
    private static void appendIterator(StringBuffer buf, Iterator iterator,
        int indentLength) {

        // Unlike in appendArray, null and unsupported elements are skipped before any newline is
        // written.
        for (int i = 0; iterator.hasNext(); i++) {
            Object element = iterator.next();

            if (element != null && XMLFormatter.isSimpleType(element.getClass())) {
                if (buf.charAt(buf.length() - 1) != '\n')
                    buf.append('\n');

                XMLFormatter.appendValue(buf, element, indentLength);

                i++;
            }
        }
    }

	/**
	 * 为指定的映射添加标记
	 * 
	 * @param buf
	 *            标记映射以及元素将被添加到此缓存中
	 * @param map
	 *            指定的映射
	 * @param indentLength
	 *            缩进长度
	 */
    private static void appendMap(StringBuffer buf, Map map, int indentLength) {

        int i = 0;

        String sOffset = XMLFormatter.indent(indentLength);

        if (buf.charAt(buf.length() - 1) != '\n')
            buf.append('\n');

        buf.append(sOffset);
        buf.append("<map>");
        buf.append('\n');

        // Entries are indented five columns deeper than the map, the width of "<map>"; each nested
        // value is indented by the entry indent plus the key length, so nested tags line up under
        // the key.
        String sIOffset = XMLFormatter.indent(indentLength + 5);

        for (Object key : map.keySet()) {

            Object element = map.get(key);

            if (element != null
                && XMLFormatter.isSimpleType(element.getClass())) {
                buf.append(sIOffset);
                buf.append('<');
                buf.append(key);
                buf.append('>');

                XMLFormatter.appendValue(buf, element,
                    sIOffset.length() + key.toString().length());

                // If the nested value ended with a newline, the closing tag is indented to line up
                // with its opening tag; a scalar keeps the closing tag on the same line, as in
                // "<name>bob</name>".
                if (buf.charAt(buf.length() - 1) == '\n')
                    buf.append(sIOffset);

                buf.append("</");
                buf.append(key);
                buf.append('>');
                buf.append('\n');

                i++;
            }
        }

        buf.append(sOffset);
        buf.append("</map>");
        buf.append('\n');
    }

	/**
	 * 将对象转换成XML字符串
	 * 
	 * @param object
	 *            需要转换的对象，如果该对象为Entity，则Collection，Array属性将在输出的XML中剔除。
	 * @return 转换后的XML字符串
	 */
    public static String objectToStr(Object object) {
        StringBuffer vm = new StringBuffer();
        vm.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        vm.append("<data>");
        // An indent of 6 equals the length of "<data>", so top-level nested elements start under
        // its content.
        XMLFormatter.appendValue(vm, object, 6);
        vm.append("</data>");

        return vm.toString();
    }

	/**
	 * 根据指定的对象类型为指定的对象添加标记
	 * 
	 * @param buf
	 *            标记对象将被添加到此缓存中
	 * @param object
	 *            指定的对象
	 * @param indentLength
	 *            缩进长度
	 */
    private static void appendValue(StringBuffer buf, Object object,
        int indentLength) {

        if (object != null) {
            if (object instanceof String)
                buf.append(((String) object).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            else if (object instanceof Number || object instanceof Character
                || object instanceof Boolean)
                buf.append(object);
            else if (object instanceof Date)
                buf.append(XMLFormatter.timestampFormat.format(((Date) object)
                    .getTime()));
            else if (object instanceof ViewObject)
                XMLFormatter.appendViewObject(buf, (ViewObject) object,
                    indentLength);
            else if (object instanceof Map)
                XMLFormatter.appendMap(buf, (Map) object, indentLength);
            else if (object instanceof Collection)
                XMLFormatter.appendIterator(buf, ((Collection) object)
                    .iterator(), indentLength);
            else if (object instanceof Iterator)
                XMLFormatter.appendIterator(buf, (Iterator) object,
                    indentLength);
            else if (object.getClass().isArray())
                XMLFormatter.appendArray(buf, object, indentLength);
        }
    }

	/**
	 * 判别目标类型是否是简单类型
	 * 
	 * @param type
	 *            指定的类型
	 * @return true，如果是简单类型；否则false
	 */
    static boolean isSimpleType(Class type) {
        // Must stay in step with the branches of appendValue: a type accepted here but not handled
        // there would give an empty element, and a type handled there but missing here would never
        // be written as a child.
        if (type.isArray() || type == String.class
            || Number.class.isAssignableFrom(type) || type == Boolean.class
            || type == Character.class
            || ViewObject.class.isAssignableFrom(type)
            || Map.class.isAssignableFrom(type)
            || Collection.class.isAssignableFrom(type)
            || Date.class.isAssignableFrom(type)
            || Iterator.class.isAssignableFrom(type))
            return true;
        else
            return false;
    }

	/**
	 * 为指定的对象添加标记
	 * 
	 * @param buf
	 *            标记对象将被添加到此缓存中
	 * @param obj
	 *            指定的对象
	 * @param indentLength
	 *            缩进长度
	 */
    private static void appendViewObject(StringBuffer buf, ViewObject obj,
        int indentLength) {
        String sOffset = XMLFormatter.indent(indentLength);

        if (buf.charAt(buf.length() - 1) != '\n')
            buf.append('\n');

        buf.append(sOffset);

        String cName = obj.getClass().getSimpleName();
        // The element name is the simple class name with its first letter lowercased, so UserInfo
        // becomes <userInfo>; child properties are indented by the current indent plus the length
        // of that name.
        String eleName = cName.substring(0, 1).toLowerCase()
            + cName.substring(1);
        buf.append("<");
        buf.append(eleName);
        buf.append(">");
        buf.append('\n');

        String sIOffset = XMLFormatter.indent(indentLength + eleName.length());

        Class type = obj.getClass();

        ClassPropStruct ps = ReflectUtil.getClassPropStruct(type);

        try {
            String[] names = ps.getPropNames();

            for (int i = 0, j = 0; i < names.length; i++) {
                String pName = names[i];

                Method m = (Method) ps.getGetterMap().get(pName);

                // For an Entity, collection and array properties are left out entirely, so they
                // never appear in the output.
                if (obj instanceof Entity
                    && (Collection.class.isAssignableFrom(m.getReturnType()) || m
                        .getReturnType().isArray()))
                    continue;

                Object element = m.invoke(obj, (Object[]) null);

                // An Entity-typed property of an Entity is written as the referenced entity's id,
                // not as a nested element; a null reference stays null and is omitted.
                if (obj instanceof Entity
                    && Entity.class.isAssignableFrom(m.getReturnType())) {
                    if (element != null)
                        element = ((Entity) element).getId();
                }

                // Null properties and properties of unsupported types produce no tag at all, not
                // even an empty one.
                if (element != null && XMLFormatter.isSimpleType(element.getClass())) {
                    buf.append(sIOffset);
                    buf.append('<');
                    buf.append(pName);
                    buf.append('>');

                    XMLFormatter.appendValue(buf, element,
                        sIOffset.length() + pName.length());

                    if (buf.charAt(buf.length() - 1) == '\n')
                        buf.append(sIOffset);

                    buf.append("</");
                    buf.append(pName);
                    buf.append('>');
                    buf.append('\n');

                    j++;
                }
            }

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception ex) {
            throw new MagicException(ex);
        }

        buf.append(sOffset);
        buf.append("</");
        buf.append(eleName);
        buf.append(">");
        buf.append('\n');
    }

	/**
	 * 用于转换时间
	 */
    final static FastDateFormat timestampFormat = FastDateFormat.getInstance(
        "yyyyMMddHHmmss");
}
