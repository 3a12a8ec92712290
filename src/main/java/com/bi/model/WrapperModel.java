/*
 * Presents another model under a different title or layout, forwarding data binding, options menu
 * handling and lifecycle calls to the wrapped model.
 */
package com.bi.model;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bi.Util;

public class WrapperModel<T extends Model> extends Model {
	public T model;
	public CharSequence title;
	public int layout;
	public WrapperModel<T> set(int layout, CharSequence title) {
		this.title = title;
		this.layout = layout;
		return this;
	}
	public WrapperModel(T model, int layout, CharSequence title) {
		this.title = title;
		this.layout = layout;
		this.model = model;
	}
	public WrapperModel(T m) {
		model = m;
	}
	@Override
	public CharSequence getTitle() {
		// A null title falls back to the wrapped model's title.
		return title!=null?title:model.getTitle();
	}

	@Override
	public String getDescription() {
		return super.getDescription();
	}
	@Override
	public int getLayout() {
		// A layout of zero or less, as the one-argument constructor leaves it, means the wrapped
		// model's layout is used.
		return layout>0?layout:model.getLayout();
	}
	@Override
	public boolean getData(View v, int position) {
		return model.getData(v, position);
	}
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater,
			Context context, int layout) {
		model.onCreateOptionsMenu(menu, inflater, context, layout);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item, View convertView) {
		return model.onOptionsItemSelected(item, convertView);
	}
	public static <T extends Model> WrapperModel<T> get(T m) {
		return new WrapperModel<T>(m);
	}
	public static <T extends Model> WrapperModel<T> get(Class<T> c) {
		return new WrapperModel<T>(Util.get(c));
	}
	@Override
	public void onStart(View baseView) {
		model.onStart(baseView);
	}
	@Override
	public void onResume(View baseView) {
		model.onResume(baseView);
	}
	@Override
	public void onDestroy(View baseView) {
		model.onDestroy(baseView);
	}
	@Override
	public void onPause(View baseView) {
		model.onPause(baseView);
	}
	@Override
	public boolean equals(Object o) {
		// Also true for anything the wrapped model equals, so a wrapper compares equal to its
		// inner model.
		return super.equals(o)||model.equals(o);
	}
}
