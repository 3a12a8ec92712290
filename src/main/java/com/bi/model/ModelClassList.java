/*
 * Rebuilds a ModelList by resolving each stored reference against the database; references that
 * resolve to null are dropped.
 */
package com.bi.model;

import java.util.ArrayList;

public class ModelClassList extends ArrayList<ModelClass> {
    private static final long serialVersionUID = -4023404368121396271L;
    public ModelList toModelList(ModelDatabase md){
        ModelList ml = new ModelList();
        for(ModelClass m:this){
            Model t = m.toModel(md);
            if(t != null)ml.add(t);
        }
        return ml;
    }
}
