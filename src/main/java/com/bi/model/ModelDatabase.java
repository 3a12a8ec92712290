package com.bi.model;

import com.bi.MainApplication;
import com.bi.Util;

/**
 * Models stored with Util.setVar under "<class name>:<id>", the key Model.setModel and
 * Model.get(Context, Class, String) use.
 */
public class ModelDatabase {

    /**
     * Merges the stored copy into m. With nothing stored, m is left as it is.
     */
    public void get(Model m, String id) {
        m.merge(Util.getVar(MainApplication.baseContext, m.getClass().getName() + ":" + id, m.getClass()));
    }
}
