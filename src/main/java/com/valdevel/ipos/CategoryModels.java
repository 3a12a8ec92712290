/*
 * Holds a list of models with a layout id and groups the items by getCategory(). getlist rebuilds
 * r with one G row per category, binding the category name and its items to the topping_title and
 * list views; getList returns only the category names.
 */
package com.valdevel.ipos;

import android.util.Log;
import android.view.View;

import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryModels<T extends Model> extends Model {
    public List<T> t;
    public int layout;
    /**
     * Transient, so serialization leaves it out; getlist clears it first so that repeated calls do
     * not pile up rows.
     */
    public transient ArrayList<G> r = new ArrayList<>();

    public CategoryModels(List<T> t, int layout) {
        this.t = t;
        this.layout = layout;
    }

    @Override
    public CharSequence getTitle() {
        return "MODEL";
    }

    public Object getlist(View base) {
        Log.w("TOPPING:X", "" + r);
        r.clear();
        ListMap<String, Model> a = new ListMap<>();
        for (T m : t) {
            a.add(m.getCategory(), m);
        }
        G g = new G(layout, new int[]{R.id.topping_title, R.id.list});
        for (Map.Entry<String, List<Model>> b : a.entrySet()) {
            r.add(g.i(b.getKey(), b.getValue()));
        }
        return r;
    }


    public List<String> getList() {
        List<String> res = new ArrayList<>();
        ListMap<String, Model> a = new ListMap<>();
        for (T m : t) {
            a.add(m.getCategory(), m);
        }
        for (Map.Entry<String, List<Model>> b : a.entrySet()) {
            res.add(b.getKey());
        }
        return res;
    }
}
