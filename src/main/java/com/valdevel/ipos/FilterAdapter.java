/*
 * An ArrayAdapter whose rows are the toString() text of each item, with maps linking each text
 * back to its item. getView lets Model items draw their own row with the stored layout and leaves
 * other items to the default text view.
 */
package com.valdevel.ipos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bi.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterAdapter<T> extends ArrayAdapter<String> {

    private int layout;
    public HashMap<String, T> maps = new HashMap<>();


    public FilterAdapter(Context context, int resource, List<T> list) {
        this(context, resource, list, getList(list));
    }

    public FilterAdapter(Context context, int resource, List<T> list, List<String> keys) {
        super(context, resource, keys);
        layout = resource;
        // Keys pair with items by index, so keys must have at least list.size() entries. When two
        // items share the same text, maps keeps only the later one, and both rows render it.
        for (int i = 0; i < list.size(); i++) {
            maps.put(keys.get(i), list.get(i));
        }
    }


    public static <T> List<String> getList(List<T> l) {
        List<String> d = new ArrayList<>();
        for (T t : l) {
            d.add("" + t);
        }
        return d;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T obj = maps.get(getItem(position));
        if (obj instanceof Model)
            return ((Model) obj).getListView(convertView, layout, position, parent);
        else
            return super.getView(position, convertView, parent);
    }
}
