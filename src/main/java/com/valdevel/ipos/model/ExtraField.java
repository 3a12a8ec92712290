/*
 * Extra field model whose title is its name and whose toString gives its id.
 */
package com.valdevel.ipos.model;

import com.bi.model.Model;

public class ExtraField extends Model {
    public String id, name, description;

    @Override
    public CharSequence getTitle() {
        return name;
    }

    @Override
    public String toString() {
        return "" + id;
    }
}
