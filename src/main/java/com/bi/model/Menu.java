/*
 * A titled menu entry that passes 0 as ButtonModel's second argument. With the item_menu layout,
 * getData sets only the title and click listener on text1; any other layout uses ButtonModel's
 * binding. toString returns the title text.
 */
package com.bi.model;

import android.view.View;

import com.valdevel.ipos.R;

public class Menu extends ButtonModel{
    private static final long serialVersionUID = 4477622802326223887L;

    public Menu(String title, View.OnClickListener listener) {
        super(title, 0, listener);
    }

    private int layout = R.layout.item_menu;

    @Override
    public boolean getData(View view, int position) {
        if(layout != R.layout.item_menu)
            super.getData(view, position);
        else{
            if(getTitle() != null)setField(view, android.R.id.text1, getTitle());
            if(listener != null)view.findViewById(android.R.id.text1).setOnClickListener(listener);
        }
        return false;
    }

    public String toString(){
        return ""+getTitle();
    }

    @Override
    public int getLayout() {
        return layout;
    }
}
