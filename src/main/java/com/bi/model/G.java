/*
 * Binds a list of items onto view fields by position. The template holds a layout, an array of
 * field ids, an optional nested model and a title. i() copies those into a new G that carries the
 * given items. getData runs the base simple binding, then the nested model's own binding, then
 * writes each non-null item into the field at the same index. The title and id fall back to the
 * first item's string form, then to "GENERIC".
 */
package com.bi.model;

import android.view.View;

public class G extends Model {
    private static final long serialVersionUID = -5919569640901231861L;
    public transient int layout;
    public transient int [] fields;
    public transient Object [] items;
    public transient Model model;
    public transient String title;

    /**
     * With this constructor items stays null until i() assigns it.
     */
    public G(int layout, int... fields){
        this.layout = layout;
        this.fields = fields;
    }

    public G(int layout, Model model, int... fields){
        this.layout = layout;
        this.fields = fields;
        this.items = new Object[]{};
        this.model = model;
    }

    public G() {
    }

    @Override
    public CharSequence getTitle() {
        if(!isEmpty(title))return title;
        else if(items.length > 0)return ""+items[0];
        else return "GENERIC";
    }

    @Override
    public String getId() {
        if(!isEmpty(title))return title;
        else if(items.length > 0)return ""+items[0];
        else return "GENERIC";
    }

    /**
     * Builds a new G rather than changing this one, so one template can produce many rows; the
     * varargs array is stored as given.
     */
    public G i(Object ... items) {
        G ret;
        if(model == null){
            ret = new G(layout, fields);
        }else{
            ret = new G(layout, model, fields);
        }

        ret.items = items;
        // The title carries over, so every copy made from a titled template reports the same title
        // and id.
        ret.title = title;
        return ret;
    }

    @Override
    public boolean getData(View view, int position) {
        super.getSimple(view, position);
        if(model != null)
            model.getData(view, position);

        // Only min(fields.length, items.length) pairs are bound; for example, three field ids with
        // two items set the first two fields and leave the third as the layout had it.
        if(fields != null && items != null)
            for (int i = 0; i < Math.min(fields.length, items.length); i++) {
                if(items[i] != null)
                    setField(view, fields[i], items[i]);
            }
        return false;
    }

    @Override
    public int getLayout() {
        return layout;
    }

    public G setTitle(String title){
        this.title = title;
        return this;
    }
}
