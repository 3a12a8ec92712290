/*
 * Models a text form field whose value is FormModel's selected string. sel_item fills an EditText
 * with it, applies the input type and the editable flag, opens the keyboard on focus, and writes
 * every edit back to selected. setLayout and setOverrider let callers swap the layout or adjust
 * the view first.
 */
package com.bi.model;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.bi.Util;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

public class FormModelT extends FormModel<String> {
	private static final long serialVersionUID = 1539338078111696459L;
	public int inputType = InputType.TYPE_CLASS_TEXT, layout = R.layout.form_text;

	public Util.GetView overrider;

	public FormModelT(String field, int type) {
		super(field);
		inputType = type;
	}

	@Override
	public int getLayout() {
		return layout;
	}

	public FormModelT setLayout(int layout) {
		this.layout = layout;
		return this;
	}

	public FormModelT setOverrider(Util.GetView overrider) {
		this.overrider = overrider;
		return this;
	}

	public static FormModelT get(String field, int type) {
		return new FormModelT(field, type);
	}

	public void sel_item(View view) {
		// The overrider runs first on any view, even one that isn't an EditText.
		if (overrider != null)
			overrider.get(view);
		if (view instanceof EditText) {
			EditText et = (EditText) view;
			et.setText(selected);
			et.setInputType(inputType);
			et.setEnabled(editable);
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.w("OPEN:K:", "" + hasFocus);
					if (hasFocus) Ut.showKeyboard(v);
				}
			});
			// Each sel_item call adds another watcher to the same EditText.
			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					selected = editable + "";
				}
			});
		}
	}
}
