/*
 * Adapter that reports no items but still returns a placeholder text, "..." unless the third
 * constructor argument replaces it, with the default font applied as a span when one is set; its
 * views are stretched to the parent's height.
 */
package com.bi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bi.Util;

public class EmptyAdapter extends ArrayAdapter<CharSequence> {
	private String text = "...";

	public EmptyAdapter(Context activity) {
		super(activity, android.R.layout.simple_list_item_1);
	}

	public EmptyAdapter(Context activity, int id) {
		super(activity, id, android.R.id.text1);
	}

	public EmptyAdapter(Context activity, int id, String v) {
		super(activity, id, android.R.id.text1);
		text = v;
	}

	@Override
	public int getCount() {
		// Always zero, so list views treat the adapter as empty, even though getItem still returns
		// the placeholder for any position.
		return 0;
	}

	@Override
	public CharSequence getItem(int position) {
		if (Util.defaultFont != null) {
			return Util.setSpannableFont(text);
		}
		return text;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// Stretch the item to the parent's height once it is laid out
		Util.onViewUp(parent, new Util.ReturnInterface<ViewGroup>() {
			@Override
			public void get(ViewGroup group) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				// Uses the parent's height as it is when the callback runs.
				lp.height = group.getHeight();
				view.setLayoutParams(lp);
			}
		});
		return view;
	}
}
