/*
 * Reflection helpers used when building entities and services from script classes. They sort
 * classes into entities and services, read static values that are either public fields or
 * Groovy-style static getters, and turn names into display text. They also look up bean properties
 * through the JDK Introspector. The property methods share one private path:
 * getPropertyDescriptors gets the bean info, and getPropertyDescriptor searches it by name.
 */
package com.gd.magic.groovy;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.Service;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * 领域类(实体)与服务类的反射工具
 */
public abstract class DomainClassUtils {

    /**
     * @return 是否为可实例化的实体类
     */
    public static boolean isDomainClass(Class clazz) {
        // Interfaces and abstract classes are excluded because they cannot be instantiated, even
        // when they extend Entity.
        return clazz != null && Entity.class.isAssignableFrom(clazz) && !clazz.isInterface()
                && !Modifier.isAbstract(clazz.getModifiers());
    }

    /**
     * @return 是否为服务(接口或实现类，Service本身除外)
     */
    public static boolean isServiceClass(Class clazz) {
        // Service itself is excluded, so only its sub-interfaces and implementing classes count.
        return clazz != null && Service.class.isAssignableFrom(clazz) && clazz != Service.class;
    }

    /**
     * 类或其父类(接口)的公共静态字段，或Groovy的静态属性(公共静态getter)的值
     * 
     * @return 不存在时为null
     */
    public static Object getStaticProp(Class clazz, String name) {
        try {
            // getField finds public fields, including inherited ones and interface constants. A
            // public field that is not static falls through to the getter lookup instead of being
            // read.
            Field field = clazz.getField(name);
            if (Modifier.isStatic(field.getModifiers())) {
                return field.get(null);
            }
        } catch (NoSuchFieldException e) {
            // 再找静态getter
        } catch (IllegalAccessException e) {
            throw new MagicException("cannot read static " + clazz.getName() + "." + name, e);
        }
        // For example, the name count gives getCount. An empty name throws
        // StringIndexOutOfBoundsException here.
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            // Null parameter types select the no-argument getter.
            Method method = clazz.getMethod(getter, (Class[]) null);
            if (Modifier.isStatic(method.getModifiers())) {
                return method.invoke(null, (Object[]) null);
            }
        } catch (NoSuchMethodException e) {
            // 没有该静态属性
        } catch (IllegalAccessException e) {
            throw new MagicException("cannot read static " + clazz.getName() + "." + name, e);
        } catch (InvocationTargetException e) {
            // The exception thrown inside the getter is unwrapped, so the MagicException carries
            // the real cause.
            throw new MagicException("cannot read static " + clazz.getName() + "." + name, e.getTargetException());
        }
        // Null is also returned when a field or getter exists but is not static, and when the
        // static value itself is null; callers cannot tell these cases apart.
        return null;
    }

    /**
     * 把属性名或类名转换成自然语言形式，如firstName为First Name
     */
    public static String getNaturalName(String name) {
        // A space is inserted before an uppercase letter that follows a lowercase letter or digit,
        // or that ends an uppercase run before a lowercase letter. For example, URLValue gives URL
        // Value, item2Name gives Item2 Name, and an empty name gives an empty string.
        StringBuilder sb = new StringBuilder(name.length() + 4);
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (i == 0) {
                sb.append(Character.toUpperCase(c));
                continue;
            }
            char prev = chars[i - 1];
            boolean nextLower = i + 1 < chars.length && Character.isLowerCase(chars[i + 1]);
            if (Character.isUpperCase(c)
                    && (Character.isLowerCase(prev) || Character.isDigit(prev) || Character.isUpperCase(prev) && nextLower)) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return 首字母小写的短类名，如Book为book
     */
    public static String getPropertyName(Class clazz) {
        // For example, com.x.Book gives book. Introspector.decapitalize leaves names such as
        // URLMapper unchanged, because their first two letters are uppercase.
        return Introspector.decapitalize(ClassUtils.getShortClassName(clazz));
    }

    /**
     * @return 类中该属性的类型，没有该属性时为null
     */
    public static Class getPropertyType(Class clazz, String name) {
        PropertyDescriptor pd = getPropertyDescriptor(clazz, name);
        return pd == null ? null : pd.getPropertyType();
    }

    /**
     * @return 类中可以放入type类型值的属性名(不含Object类型的属性)
     */
    public static String[] getPropertiesOfType(Class clazz, Class type) {
        if (clazz == null || type == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<String>();
        PropertyDescriptor[] descriptors = getPropertyDescriptors(clazz);
        for (int i = 0; i < descriptors.length; i++) {
            Class propertyType = descriptors[i].getPropertyType();
            // Only properties whose declared type is a supertype of type are kept. Object is
            // excluded because every value fits it. Indexed properties report a null type and are
            // skipped as well.
            if (propertyType != null && propertyType != Object.class && propertyType.isAssignableFrom(type)) {
                names.add(descriptors[i].getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return 属性是否继承自领域类的已映射父类(此时由父类映射)
     */
    public static boolean isPropertyInherited(DomainClass domainClass, String name) {
        // A null superclass means there is no mapped parent, so nothing is inherited.
        Class superClass = domainClass.getSuperClass();
        if (superClass == null) {
            return false;
        }
        PropertyDescriptor pd = getPropertyDescriptor(superClass, name);
        // The property counts only if the parent can read it; a write-only property on the parent
        // does not count.
        return pd != null && pd.getReadMethod() != null;
    }

    /**
     * @return 类或其父类中声明的该名字段，没有时为null
     */
    public static Field getField(Class clazz, String name) {
        // getDeclaredField also finds non-public fields, but this walk follows superclasses only
        // and never checks interfaces.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // 找父类
            }
        }
        return null;
    }

    private static PropertyDescriptor[] getPropertyDescriptors(Class clazz) {
        try {
            // Introspector caches bean info per class, so repeated property lookups do not redo
            // the full analysis.
            return Introspector.getBeanInfo(clazz).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new MagicException(e);
        }
    }

    /**
     * A linear scan by name; null means the class has no such property.
     */
    private static PropertyDescriptor getPropertyDescriptor(Class clazz, String name) {
        PropertyDescriptor[] descriptors = getPropertyDescriptors(clazz);
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getName().equals(name)) {
                return descriptors[i];
            }
        }
        return null;
    }
}
