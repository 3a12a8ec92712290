/*
 * A serializable reference to a Model that stores only its class name and id. toModel loads the
 * class, requires it to be a Model subclass and looks the id up through Model.get. It returns null
 * when any step throws.
 */
package com.bi.model;

import java.io.Serializable;

public final class ModelClass implements Serializable{
    private static final long serialVersionUID = -4368318807126890564L;
    String cls;
    String id;

    public ModelClass(Model m){
        cls = m.getClass().getName();
        id = m.getId();
    }
    public Model toModel(ModelDatabase md){
        Model m = null;
        try{
            m = Model.get(Class.forName(cls).asSubclass(Model.class), md, id);

        }catch (Exception e){e.printStackTrace();}
        return m;
    }
}
