package com.bi.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set of at most max items in insertion order: adding a new item to a full set first removes the
 * oldest one. A max of 0 or less means no limit.
 */
public class FixedSet<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = 5309146021327916583L;
    private final int max;

    public FixedSet(int max) {
        this.max = max;
    }

    @Override
    public boolean add(E object) {
        if (max > 0 && size() >= max && !contains(object)) {
            Iterator<E> it = iterator();
            it.next();
            it.remove();
        }
        return super.add(object);
    }
}
