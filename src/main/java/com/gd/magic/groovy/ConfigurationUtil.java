/*
 * Reads a domain class's static hasMany and mappedBy properties as maps, so callers never see
 * null.
 */
package com.gd.magic.groovy;

import java.util.Collections;
import java.util.Map;

/**
 * 读取领域类关联配置的静态属性
 */
public abstract class ConfigurationUtil {

    /**
     * @return 类的静态hasMany(属性名 -> 元素类)，没有时为空Map
     */
    public static Map getHasManyMap(Class clazz) {
        return staticMap(clazz, DomainClassProperty.hasManyKey);
    }

    /**
     * @return 类的静态mappedBy(集合属性名 -> 对方属性名)，没有时为空Map
     */
    public static Map getMappedByMap(Class clazz) {
        return staticMap(clazz, DomainClassProperty.mappedByKey);
    }

    private static Map staticMap(Class clazz, String name) {
        // A static property that exists but is not a Map makes this cast throw ClassCastException;
        // the empty fallback is immutable.
        Map map = (Map) DomainClassUtils.getStaticProp(clazz, name);
        return map == null ? Collections.EMPTY_MAP : map;
    }
}
