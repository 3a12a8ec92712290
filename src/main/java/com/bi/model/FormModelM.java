/*
 * Models a multi-select form field: selected is a list of values from lst2 rather than a single
 * value. gettext shows it as text, and it is edited through per-row checkboxes, a select-all box
 * and a filter field. clicksave delivers the whole list to onSelected, and clickselect opens the
 * item picker layout.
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

public class FormModelM<T> extends FormModel<T> {
	private static final long serialVersionUID = 1539338078111696459L;

	/**
	 * Hides FormModel's single selected field, and every method in this class uses this list.
	 */
	public List<T> selected = new ArrayList<>();

	public FormModelM(String f_name, List<T> list) {
		super(f_name, list);
	}

	public FormModelM(String f_name, List<T> list, Util.Duet<FormModel<T>, List<T>> onSelected) {
		super(f_name, list);
		if (onSelected != null)
			setListener(onSelected);
	}

	@Override
	public FormModel<T> setSelected(Object list) {
		// An empty value is ignored; otherwise the given list object itself is kept, so later
		// changes to it show up here.
		if (!isEmpty(list))
			selected = (List<T>) list;
		return this;
	}

	@Override
	public int getLayout() {
		return R.layout.form_multi;
	}

	public Object gettext() {
		// Shows "Semua Item" when every lst2 value is selected, which also holds when lst2 is
		// empty; otherwise the values are joined with ", ".
		return selected.containsAll(lst2) ? "Semua Item" : Util.join(selected, ", ");
	}

	public void clickselect(View view) {
		show(view.getContext(), R.layout.select_item, "");
	}

	public void select_all(View view) {
		if (view instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) view;
			checkBox.setChecked(selected.containsAll(lst2));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (b) {
						// Only missing values are added, so this path never adds duplicates.
						for (T t : lst2)
							if (!selected.contains(t)) selected.add(t);
					} else if (selected.containsAll(lst2)) {
						selected.clear();
					}

					// Refreshes both the rows and the summary text.
					updateView(R.id.list);
					updateView(R.id.text);
				}
			});
		}
	}

	public void filter(View view) {
		if (view instanceof EditText) {
			((EditText) view).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Each call adds another watcher; the default filter is set before lst2 is
					// filtered by the typed text.
					lst2.setFilter(ListConnector.DEFAULT_FILTER);
					lst2.filter(editable + "");
					updateView(R.id.list);
				}
			});
		}
	}

	@Override
	protected boolean overrideChild(View view, final int position, Model model, int index, List<? extends Model> list) {
		// position indexes lst2, so the row's android.R.id.text1 checkbox mirrors whether that
		// value is selected; the listener is detached while the state is set.
		view = view.findViewById(android.R.id.text1);

		if (view instanceof CheckBox) {
			final CheckBox checkBox = (CheckBox) view;
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(selected.contains(lst2.get(position)));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (b) {
						T t = lst2.get(position);
						if (!selected.contains(t)) selected.add(t);
					} else
						selected.remove(lst2.get(position));
					updateView(R.id.text);
				}
			});
		}
		return super.overrideChild(view, position, model, index, list);
	}

	@Override
	public void clicksave(View view) {
		// Passes the full selected list, even when it is empty, and then closes through
		// clickfinish.
		if (onSelected != null)
			onSelected.get(this, selected);
		clickfinish(view);
	}

	@Override
	public Object getSelected() {
		return selected;
	}

	public static <T> FormModelM<T> get(String field, List<T> list) {
		return new FormModelM<T>(field, list);
	}
}
