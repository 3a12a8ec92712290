/*
 * Models a spinner form field. lst2 holds the values, lst holds display wrappers rebuilt from them
 * on each getlist call, and selected tracks the chosen value. Picking a row sets selected by its
 * position in lst2 and reports it to onSelected as a one-item list.
 */
package com.bi.model;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bi.Util;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;

import java.util.Arrays;
import java.util.List;

public class FormModel<T> extends Model implements AdapterView.OnItemSelectedListener {
	private static final long serialVersionUID = 6149445368055943411L;
	public ListConnector<G> lst = new ListConnector<>();
	public ListConnector<T> lst2;
	public String f_name, id;
	public T selected;
	public boolean essential = false, editable = true;
	public transient Util.Duet<FormModel<T>, List<T>> onSelected;

	public FormModel(String f_name) {
		this.f_name = f_name;
	}

	public FormModel(String f_name, List<T> list) {
		this.f_name = f_name;
		lst2 = new ListConnector<>(list);
	}

	public FormModel<T> setEssential(boolean essential) {
		this.essential = essential;
		return this;
	}

	public FormModel<T> setSelected(Object obj) {
		selected = (T) obj;
		// A non-empty value missing from lst2 is inserted at index 0 so the spinner can show it;
		// when lst2 is null, the value is only stored.
		if (!isEmpty(selected) && lst2 != null && !lst2.contains(selected)) {
			lst2.add(0, selected);
		}
		return this;
	}

	@Override
	public CharSequence getTitle() {
		return f_name;
	}

	public Object getlist(final View view) {
		// lst is rebuilt in lst2 order, so a spinner position maps directly to the same index in
		// lst2.
		lst.clear();
		G g = new G(R.layout.small_text, android.R.id.text1);
		for (T t : lst2) {
			lst.add(g.i(t));
		}

		if (view instanceof Spinner) {
			if (selected != null && lst2.contains(selected)) {
				final int index = lst2.indexOf(selected);
				// The spinner selection is applied 30 ms later, and only when selected is found in
				// lst2.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						((Spinner) view).setSelection(index);
					}
				}, 30);
			}
			((Spinner) view).setOnItemSelectedListener(this);
		}
		return lst;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
		// Example: position 2 picks lst2.get(2), and onSelected receives a list holding only that
		// value.
		selected = lst2.get(position);
		if (onSelected != null) onSelected.get(this, Arrays.asList(selected));
	}

	@Override
	public int getLayout() {
		return R.layout.form_spinner;
	}

	public FormModel<T> setListener(Util.Duet<FormModel<T>, List<T>> onSelected) {
		this.onSelected = onSelected;
		return this;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	public static <T> FormModel<T> get(String field, List<T> list) {
		return new FormModel<T>(field, list);
	}

	public Object getSelected() {
		return selected;
	}

	public FormModel<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public FormModel setId(String id) {
		this.id = id;
		return this;
	}
}
