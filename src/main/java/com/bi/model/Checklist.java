/*
 * Models a selectable list. Each item is wrapped in a Check tied back to this Checklist, and all
 * wrappers share one FixedSet of selections. The row checkboxes read and write that set. The
 * selection can be loaded from and saved to a string of '1' and '0' by list position, and select
 * shows the list in a dialog through Ut.createDialog. select_all and filter attach a header
 * checkbox and a search field to the same set and list.
 */
package com.bi.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bi.Util;
import com.bi.util.FixedSet;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Checklist<T> extends Model {
	private static final long serialVersionUID = 1689785755156548136L;

	public transient ListConnector<Check<T>> list = new ListConnector<>();
	public transient FixedSet<Check<T>> selected;
	public transient String title;
	public transient List<T> data;
	public transient int child_layout;

	public Checklist<T> setCLayout(int child_layout) {
		this.child_layout = child_layout;
		return this;
	}

	/**
	 * The varargs form without a max passes -1, while the Collection constructor below passes 0;
	 * FixedSet decides what each means.
	 */
	public Checklist(String title, T... array) {
		this(title, -1, Arrays.asList(array));
	}

	public Checklist(String title, int max, T... array) {
		this(title, max, Arrays.asList(array));
	}

	public Checklist(String title, Collection<T> list) {
		this(title, 0, list);
	}

	public Checklist(String title, int max, Collection<T> list) {
		for (T t : list) {
			this.list.add(new Check<>(t, this));
		}
		// data keeps a copy of the raw items, and list holds their Check wrappers in the same
		// order.
		data = new ArrayList<>(list);
		this.title = title;
		selected = new FixedSet(max);
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	public List<T> getSelected() {
		List<T> t = new ArrayList<>();
		for (Check<T> check : selected) t.add(check.item);
		return t;
	}

	public Checklist<T> setSelected(String s) {
		// Position i of s selects list item i when it is '1'; extra characters or items are
		// ignored, and nothing is deselected. Example: "101" on three items adds the first and
		// third.
		if (!isEmpty(s)) for (int i = 0; i < list.size() && i < s.length(); i++) {
			if (s.charAt(i) == '1') {
				selected.add(list.get(i));
			}
		}
		return this;
	}

	@Override
	public Object getFormItem(View view, HashMap<String, Object> list) {
		// This reverses setSelected(String), giving one character per item in list order; with the
		// first and third of three selected, the result is "101".
		String s = "";
		for (Check<T> check : this.list) {
			s += selected.contains(check) ? "1" : "0";
		}
		return s;
	}

	@Override
	public boolean getData(View view, int i) {
		View t = view.findViewById(R.id.list);
		// Without an R.id.list child, the root view itself is filled with the Check list.
		if (t == null) {
			setField(t = view, 0, list);
		}
		// Tags the list view with "-" followed by the child layout id, so 5 becomes "-5"; a zero
		// id leaves the tag as it is.
		if (child_layout != 0) t.setTag("-" + child_layout);
		return super.getData(view, i);
	}

	public Checklist<T> setSelected(Collection<T> list) {
		selected.clear();
		for (T t : list) {
			selected.add(new Check<>(t, this));
		}

		return this;
	}

	public Checklist<T> select(final View view, final Util.ReturnInterface<Checklist<T>> listener) {
		// The dialog uses this Checklist as its model; the callback ignores the form data and
		// passes this Checklist to listener, if there is one.
		Ut.createDialog(view.getContext(), this, getLayout(), new Util.ReturnInterface<HashMap<String, Object>>() {
			@Override
			public void get(HashMap<String, Object> data) {
				if (listener != null) listener.get(Checklist.this);
			}
		});
		return this;
	}

	@Override
	public int getLayout() {
		return R.layout.checklist_view;
	}

	public void select_all(View view) {
		if (view instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) view;
			// Detaching the listener before setChecked stops the programmatic state change from
			// running the handler.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(selected.containsAll(list));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (b) {
						selected.addAll(list);
					} else if (selected.containsAll(list)) {
						selected.clear();
					}

					updateView();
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
					// The filter is reset to the default before the typed text is applied, and
					// then only the R.id.list view is refreshed.
					list.setFilter(ListConnector.DEFAULT_FILTER);
					list.filter(editable + "");
					updateView(R.id.list);
				}
			});
		}
	}

	/**
	 * Wraps one item together with its owning Checklist, so a row can toggle that item in the
	 * shared selection.
	 */
	public static class Check<T> extends Model implements CompoundButton.OnCheckedChangeListener {
		private static final long serialVersionUID = 1689785755156548136L;

		private transient T item;
		private transient Checklist<T> list;

		public Check(T item, Checklist<T> list) {
			this.item = item;
			this.list = list;
		}

		@Override
		public CharSequence getTitle() {
			return "" + item;
		}

		/**
		 * Works the same as select: it shows whether this item is selected, with the listener
		 * detached while the state is set so no toggle fires.
		 */
		public void text1(View view) {
			CheckBox checkBox = (CheckBox) view;
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(list.selected.contains(this));
			checkBox.setOnCheckedChangeListener(this);
		}

		@Override
		public boolean getData(View view, int i) {
			// An item that is itself a Model binds itself to the row before the default binding
			// runs.
			if (item instanceof Model)
				((Model) item).getData(view, i);
			return super.getData(view, i);
		}

		@Override
		public int getLayout() {
			return R.layout.checkbox;
		}

		public void select(View view) {
			CheckBox checkBox = (CheckBox) view;
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(list.selected.contains(this));
			checkBox.setOnCheckedChangeListener(this);
		}

		public void clickitem(View view) {
			// Toggles based on the current set membership; the button argument isn't used, so null
			// is accepted.
			onCheckedChanged(null, !list.selected.contains(this));
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean b) {
			if (b) list.selected.add(this);
			else list.selected.remove(this);
			// notifyAdapter refreshes the rows after every add or remove.
			list.list.notifyAdapter();
		}
	}
}
