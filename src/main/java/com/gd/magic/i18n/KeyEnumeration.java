/*
 * Enumerates a bundle's own keys, then the parent's keys the bundle does not override, so a key
 * shared across a chain of parents appears once. hasMoreElements fetches one key ahead into
 * nextKey and nextKey clears it, so repeated hasMoreElements calls skip nothing; e.g. own keys a,
 * b over parent keys b, c yield a and b in set order, then c.
 */
package com.gd.magic.i18n;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class KeyEnumeration implements
        Enumeration {
    Set<String> keys;
    Iterator<String> keyIterator;
    Enumeration<String> parentKeys;
    String nextKey = null;

    KeyEnumeration(Set<String> keys, Enumeration<String> parentKeys) {
        this.keys = keys;
        this.keyIterator = keys.iterator();
        this.parentKeys = parentKeys;
    }

    @Override
    public boolean hasMoreElements() {
        if (nextKey == null) {
            if (keyIterator.hasNext()) {
                nextKey = keyIterator.next();
            } else if (parentKeys != null) {
                while (nextKey == null
                        && parentKeys.hasMoreElements()) {
                    nextKey = parentKeys.nextElement();
                    if (keys.contains(nextKey)) {
                        nextKey = null;
                    }
                }
            }
        }
        return nextKey != null;
    }

    public String nextKey() {
        if (hasMoreElements()) {
            String result = nextKey;
            nextKey = null;
            return result;
        }
        throw new NoSuchElementException();
    }

    @Override
    public Object nextElement() {
        return nextKey();
    }
}
