/*
 * Holds the title, description, icon and layout for one list row, plus optional extra field values
 * keyed by view id. For R.layout.itemlist, getData sets the icon, text1 and text2 directly, and
 * for any other layout it defers to Model's own binding. In both cases it then applies the extra
 * values.
 */
package com.bi.model;

import android.util.SparseArray;
import android.view.View;

import com.valdevel.ipos.R;

public class SimpleModel extends Model {
	private int layout = android.R.layout.simple_list_item_1;

	private static final long serialVersionUID = 4477622802326223887L;
	public SimpleModel(String f_name) {
		this.f_name = f_name;
		// Only this constructor sets a placeholder description. The others leave it null unless
		// one is passed in.
		f_content = "Decription";
	}
	public SimpleModel(String f_name, int layout) {
		this.f_name = f_name;
		this.layout = layout;
	}
	public SimpleModel(String f_name, String f_content, int layout) {
		this.f_name = f_name;
		this.f_content = f_content;
		this.layout = layout;
	}
	public SimpleModel(Object icon, String f_name, String f_content) {
		this.f_name = f_name;
		this.f_content = f_content;
		this.icon = icon;
	}
	public SimpleModel(String f_name, Object icon) {
		this.f_name =  f_name;
		this.icon = icon;
	}
	public SimpleModel(Integer r, int layout) {
		// The title is built from the number, so 5 gives "Model5", and the same number is also
		// used as the icon.
		f_name = "Model"+r;
		this.icon = r;
		this.layout = layout;
	}
	public String f_name;
	public String f_content;
	public Object icon;
	/**
	 * Returns this so calls can be chained. A second call with the same id replaces the earlier
	 * value.
	 */
	public SimpleModel set(int f, Object o) {
		if (map==null)
			map = new SparseArray<Object>();
		map.put(f, o);
		return this;
	}
	public SparseArray<Object> map;
	@Override
	public boolean getData(View convertView, int position) {
		
		if (layout != R.layout.itemlist) {
			super.getData(convertView, position);
		}else {
			if (icon!=null)
				setField(convertView, android.R.id.icon, icon);
			if (getTitle() != null)
				setField(convertView, android.R.id.text1, getTitle());
			if (getDescription() != null)
				setField(convertView, android.R.id.text2, getDescription());
		}
		// Extra values are applied after the standard fields, so on itemlist an entry keyed by
		// text1 replaces the title.
		if (map!=null)
		for (int i = 0; i < map.size(); i++) {
			setField(convertView, map.keyAt(i), map.valueAt(i));
			
		}
		return false;
	}
	@Override
	protected Object getIcon() {
		return icon;
	}
	@Override
	public String getTitle() {
		return f_name;
	}
	public void setTitle(String content) {
		this.f_name = content;
	}
	public void setDescription(String content) {
		this.f_content= content;
	}
	public void setIcon(Integer icon) {
		this.icon = icon;
	}
	public void setLayout(int layout) {
		this.layout = layout;
	}
	@Override
	public String toString() {
		return getTitle();
	}
	@Override
	public String getDescription() {
		return f_content;
	}
	@Override
	public int getLayout() {
		return layout;
	}
	
	
}
