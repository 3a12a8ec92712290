/*
 * A Model with an id and a title whose list e starts with the entry itself; chained i(id, title)
 * calls append more entries, so new Entry("a","A").i("b","B") holds e = [a, b].
 */
package com.valdevel.ipos;

import com.bi.model.Model;

import java.util.ArrayList;
import java.util.List;

public class Entry extends Model {
    public List<Entry> e = new ArrayList<>();
    private String id, title;

    public Entry(String id, String title) {
        this.id = id;
        this.title = title;
        e.add(this);
    }

    public Entry i(String id, String title) {
        e.add(new Entry(id, title));
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public String getId() {
        return id;
    }
}
