package com.bi.model;

import android.content.Context;

/**
 * Receives events sent by a model, such as its result (event 1).
 */
public interface ModelListener {
    void onEvent(Context c, Model m, int event);
}
