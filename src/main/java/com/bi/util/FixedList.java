package com.bi.util;

import java.util.ArrayList;

/**
 * List of at most max items: adding to a full list first removes the oldest item, through
 * remove(int) so that subclasses see it. A max of 0 or less means no limit.
 */
public class FixedList<E> extends ArrayList<E> {
    private static final long serialVersionUID = -2403458742216930367L;
    private final int max;

    public FixedList(int max) {
        this.max = max;
    }

    @Override
    public boolean add(E object) {
        if (max > 0 && size() >= max)
            remove(0);
        return super.add(object);
    }
}
