/*
 * Expandable adapter with a single group and no children, built by passing Util.asMap a pair of
 * the title text and an empty list; the title is "No item in this list" unless a text is given.
 */
package com.bi.adapter;

import android.content.Context;

import com.bi.Util;

import java.util.ArrayList;

public class EmptyExpandableAdapter extends SimpleExpandableAdapter<String,String> {
	private static String text = "No item in this list";

	public EmptyExpandableAdapter(Context activity) {
		super(activity,Util.asMap(Util.p(text, new ArrayList<String>())));
	}

	public EmptyExpandableAdapter(Context activity, int id) {
		super(activity,Util.asMap(Util.p(text, new ArrayList<String>())), id, android.R.layout.simple_list_item_1);
	}

	public EmptyExpandableAdapter(Context activity, int id, String v) {
		super(activity,Util.asMap(Util.p(v, new ArrayList<String>())), id, android.R.layout.simple_list_item_1);
	}
}
