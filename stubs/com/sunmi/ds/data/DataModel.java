/*
 * Stand-in for com.sunmi.ds.data.DataModel of the secondary-display SDK, which no registry
 * serves: only the models that the app names.
 */
package com.sunmi.ds.data;

public enum DataModel {
    TEXT,
    SHOW_IMG_WELCOME
}
