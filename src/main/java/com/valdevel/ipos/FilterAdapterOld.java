/*
 * An ArrayAdapter over the toString() text of each item, with maps linking each text back to its
 * item so that getView can let Model items draw their own row. getFilter returns ArrayAdapter's
 * own filtering of those strings.
 */
package com.valdevel.ipos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.bi.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterAdapterOld<T> extends ArrayAdapter<String> {

    private int layout;
    public HashMap<String, T> maps = new HashMap<>();

    public FilterAdapterOld(Context context, int resource, List<T> l) {
        super(context, resource, getList(l));
        layout = resource;
        // getList runs a second time to build the same keys that the super call received. When two
        // items share the same text, maps keeps the later one, so both rows show it.
        List<String> a = getList(l);
        for (int i = 0; i < l.size(); i++) {
            maps.put(a.get(i), l.get(i));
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

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }
}
