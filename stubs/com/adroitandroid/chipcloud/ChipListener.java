/*
 * Stand-in for com.adroitandroid.chipcloud.ChipListener of ChipCloud, which no registry serves:
 * told the position of each chip that the user selects or deselects.
 */
package com.adroitandroid.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
