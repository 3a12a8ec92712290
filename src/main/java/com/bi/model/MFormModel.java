/*
 * A multi-select form over the inherited list lst2. Each row checkbox adds or removes its item in
 * selected, and a select-all checkbox adds or clears every item. A text field filters the visible
 * list. Saving hands selected to the listener and then closes the form. gettext shows "Semua Item"
 * when every item is selected, and otherwise the selected items joined with commas.
 */
package com.bi.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bi.Util;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class MFormModel<T> extends FormModel<T>{
    private static final long serialVersionUID = 1539338078111696459L;

    /**
     * Keeps items in the order they were checked; the row handler prevents duplicates.
     */
    public List<T> selected = new ArrayList<T>();
    public MFormModel(String title, List<T> lst, Util.Duet<FormModel<T>, List<T>> onSelected) {
        super(title, lst);
        if(onSelected != null)setListener(onSelected);
    }
    @Override
    public int getLayout() {
        return R.layout.form_multi;
    }

    public Object gettext() {
        // containsAll is also true when lst2 is empty.
        return (selected.containsAll(lst2))?"Semua Item":Util.join(selected, ", ");
    }

    public void clickselect(View v) {
        show(v.getContext(), R.layout.select_item, null);
    }
    @Override
    public void clicksave(View v) {
        if(onSelected != null)onSelected.get(this, selected);
        // The listener receives the selection before the form closes.
        super.clickfinish(v);
    }

    public void select_all(View v) {
        if(v instanceof CheckBox)
        {
            final CheckBox cb = (CheckBox) v;
            // The box is checked before the listener is attached, so this initial set does not
            // fire it.
            cb.setChecked(selected.containsAll(lst2));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // removeAll followed by addAll leaves each lst2 item in selected exactly
                        // once. Unchecking clears the selection only when every item was selected.
                        selected.removeAll(lst2);
                        selected.addAll(lst2);
                    }else if(selected.containsAll(lst2))selected.clear();
                    updateView();
                }
            });
        }
    }

    public void filter(final View v) {

        if(v instanceof EditText){
            ((EditText) v).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Reapplies the default filter on every edit and refreshes only the list view.
                    lst2.setFilter(ListConnector.DEFAULT_FILTER);
                    lst2.filter(""+s);
                    updateView(R.id.list);
                }
            });
        }

    }


    @Override
    protected boolean overrideChild(View v, final int position, Model model, int id, List<? extends Model> list) {
        final CheckBox cb = (CheckBox) v;
        // Detaching first stops setChecked from firing a listener left over from the row's earlier
        // binding, which would change selected.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(selected.contains(lst2.get(position)));

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    T val = lst2.get(position);
                    if(!selected.contains(val))selected.add(val);
                }else{
                    selected.remove(lst2.get(position));
                }
                // Refreshes only the summary text.
                updateView(R.id.text);
            }
        });
        return super.overrideChild(v, position, model, id, list);
    }
}
