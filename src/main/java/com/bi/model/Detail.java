/*
 * Models a titled box in one of two forms: a title, text and image path shown with R.layout.box,
 * or a title and a list of child models shown with R.layout.box_2.
 */
package com.bi.model;

import com.valdevel.ipos.R;

import java.util.List;

public class Detail extends Model {
	private static final long serialVersionUID = -8324110158882456365L;

	public String title, text, img;
	public List<? extends Model> list;
	private int layout;

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	protected Object getIcon() {
		return R.drawable.canvas;
	}

	/**
	 * Returns false in place of an empty or null list.
	 */
	public Object getlist() {
		return isEmpty(list) ? false : list;
	}

	public Detail(String title, String text) {
		this(title, text, null);
	}

	public Detail(String title, String text, String img) {
		this.title = title;
		this.text = text;
		this.img = img;
		layout = R.layout.box;
	}

	public Detail(String title, List<? extends Model> list) {
		this.title = title;
		this.list = list;
		layout = R.layout.box_2;
	}

	@Override
	public int getLayout() {
		return layout;
	}

	/**
	 * Returns the image path; this is separate from getIcon, which always returns
	 * R.drawable.canvas.
	 */
	@Override
	public Object geticon() {
		return img;
	}
}
