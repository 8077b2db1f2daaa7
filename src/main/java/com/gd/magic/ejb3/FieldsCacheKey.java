/*
 * Key for finding an entity by several field values at once: a class name plus parallel arrays of
 * field names and values. Arrays.equals and Arrays.hashCode compare element by element, so order
 * matters. Example: fields {a,b} with values {1,2} do not equal fields {b,a} with values {2,1}.
 */
package com.gd.magic.ejb3;

import java.io.Serializable;
import java.util.Arrays;

/**
 * fieldCache的键：按多个字段值查找实体(类名、字段名数组、字段值数组)
 */
public class FieldsCacheKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String[] fields;
    private final Object[] values;

    public FieldsCacheKey(String className, String[] fields, Object[] values) {
        this.className = className;
        // The arrays are stored as given. They must not be changed once the key is in use, because
        // equals and hashCode read them live.
        this.fields = fields;
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldsCacheKey)) {
            return false;
        }
        FieldsCacheKey other = (FieldsCacheKey) obj;
        return className.equals(other.className) && Arrays.equals(fields, other.fields)
                && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        int h = className.hashCode() * 31 + Arrays.hashCode(fields);
        return h * 31 + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return className + Arrays.asList(fields) + "=" + Arrays.asList(values);
    }
}
