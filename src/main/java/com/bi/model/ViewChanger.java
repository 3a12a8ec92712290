package com.bi.model;

import android.view.View;

/**
 * Adjusts a row view after its model has been bound, by position in the adapter.
 */
public interface ViewChanger {
    boolean getData(View v, int index);
}
