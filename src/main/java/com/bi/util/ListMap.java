/*
 * Maps each key to a list of values and keeps keys in first-insertion order; add appends to the
 * key's list, creating the list on first use. Null values are skipped, but a new key still gets a
 * list: add(k, null) maps k to an empty list.
 */
package com.bi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class ListMap<K, V> extends LinkedHashMap<K, List<V>> {

    private static final long serialVersionUID = 6429003011447590868L;

    public void add(K key, V value) {
        List<V> list = get(key);
        if (list != null) {
            if (value != null)
                list.add(value);
        } else {
            list = new ArrayList<V>();
            if (value != null)
                list.add(value);
            put(key, list);
        }
    }

    public void add(K key, Collection<V> value) {
        List<V> list = get(key);
        if (list != null) {
            if (value != null)
                list.addAll(value);
        } else {
            list = new ArrayList<V>();
            if (value != null)
                list.addAll(value);
            put(key, list);
        }
    }

    /**
     * Removes only the first equal value, and keeps the key even when its list ends up empty.
     */
    public void delete(K key, V value) {
        List<V> list = get(key);
        if (list != null) {
            list.remove(value);
        }
    }


}
