/*
 * Placeholder row that hides its view but keeps the space it takes, with an empty title.
 */
package com.bi.model;

import android.view.View;

public class Empty extends Model {
	@Override
	public boolean getData(View view, int i) {
		view.setVisibility(View.INVISIBLE);
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return "";
	}
}
