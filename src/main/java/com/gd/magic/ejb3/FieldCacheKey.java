/*
 * Lookup key made of a class name, a field name and one value, all final. equals and hashCode both
 * cover all three parts, so keys built from equal parts find the same entry. A null value is
 * allowed and matches only another null value.
 */
package com.gd.magic.ejb3;

import java.io.Serializable;

/**
 * fieldCache的键：按单个字段值查找实体(类名、字段名、字段值)
 */
public class FieldCacheKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String field;
    private final Object value;

    public FieldCacheKey(String className, String field, Object value) {
        this.className = className;
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldCacheKey)) {
            return false;
        }
        FieldCacheKey other = (FieldCacheKey) obj;
        return className.equals(other.className) && field.equals(other.field)
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with 31 as the multiplier; a null value contributes 0, which
        // keeps equal keys hashing alike.
        int h = className.hashCode() * 31 + field.hashCode();
        return h * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return className + "." + field + "=" + value;
    }
}
