/*
 * Holds a domain class and derives its names once in the constructor. The getters return the
 * stored names, and static property lookups are passed to DomainClassUtils.
 */
package com.gd.magic.groovy;

import java.beans.Introspector;

import org.apache.commons.lang.ClassUtils;

/**
 * 领域类的基本信息：类、名字(去掉尾缀的短类名)、全名、属性名形式的名字及类的静态属性
 */
public abstract class AbstractDomainClass {
    protected Class clazz;
    private String name;
    private String propertyName;

    public AbstractDomainClass(Class clazz, String trailingName) {
        this.clazz = clazz;
        String shortName = ClassUtils.getShortClassName(clazz);
        // The suffix is removed only when it is non-empty and present. Example: BookController
        // with the suffix Controller gives Book, and a class named exactly Controller gives an
        // empty name.
        if (trailingName != null && trailingName.length() > 0 && shortName.endsWith(trailingName)) {
            this.name = shortName.substring(0, shortName.length() - trailingName.length());
        } else {
            this.name = shortName;
        }
        // Built from the full short name, not the stripped one, so BookController gives
        // bookController. Introspector.decapitalize leaves names that start with two capitals
        // unchanged, so URLBook stays URLBook.
        this.propertyName = Introspector.decapitalize(shortName);
    }

    public Class getClazz() {
        return clazz;
    }

    /**
     * @return 去掉尾缀的短类名
     */
    public String getName() {
        return name;
    }

    /**
     * @return 类的全名
     */
    public String getFullName() {
        return clazz.getName();
    }

    /**
     * @return 首字母小写的短类名，如Book为book
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @return 类(或其父类)的静态属性值，不存在时为null
     */
    public Object getStaticPropertyValue(String name) {
        return DomainClassUtils.getStaticProp(clazz, name);
    }
}
