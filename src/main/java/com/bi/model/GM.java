/*
 * Works like G, binding items to view fields by index, but i() first tries to clone this template
 * so fields set on it are kept. It falls back to the constructors when the clone yields nothing,
 * and it marks each copy with print_log. getData returns the base class's result instead of a
 * fixed false. The binding loop reads fields and items without null checks, so both must be set.
 */
package com.bi.model;

import android.view.View;

public class GM extends Model {
    private static final long serialVersionUID = -5919569640901231861L;
    public transient int layout;
    public transient int [] fields;
    public transient Object [] items;
    public transient Model model;
    public transient String title;

    public GM(int layout, int... fields){
        this.layout = layout;
        this.fields = fields;
    }

    public GM(int layout, Model model, int... fields){
        this.layout = layout;
        this.fields = fields;
        this.items = new Object[]{};
        this.model = model;
    }

    public GM() {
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

    public GM i(Object ... items) {
        // If clone() throws, the exception is swallowed and ret stays null, which sends control to
        // the constructor fallback below.
        GM ret = null;
        try {
            ret = (GM) this.clone();
        }catch (Exception e){}
        if(ret==null){
            if(model == null){
                ret = new GM(layout, fields);
            }else{
                ret = new GM(layout, model, fields);
            }
        }

        // Items and title are assigned after either path, so a cloned copy still gets the new
        // items rather than the template's.
        ret.items = items;
        ret.title = title;
        // print_log is inherited from Model and is set to true on every copy made here.
        ret.print_log = true;
        return ret;
    }

    @Override
    public boolean getData(View view, int position) {
        boolean ret = super.getData(view, position);
        if(model != null)
            model.getData(view, position);
        // Binds min(fields.length, items.length) pairs and skips null items, leaving those fields
        // untouched.
        for (int i = 0; i < Math.min(fields.length, items.length); i++) {
            if(items[i] != null)
                setField(view, fields[i], items[i]);
        }
        return ret;
    }

    @Override
    public int getLayout() {
        return layout;
    }

    public GM setTitle(String title){
        this.title = title;
        return this;
    }
}
