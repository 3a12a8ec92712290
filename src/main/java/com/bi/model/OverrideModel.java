/*
 * Wraps another Model and forwards binding, menus, lifecycle calls and the id to it, while a title
 * or layout set here takes precedence. The title overrides when it is non-null and the layout when
 * it is positive; otherwise the wrapped model's values are used.
 */
package com.bi.model;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bi.Util;

public class OverrideModel<T extends Model> extends Model{
	public T model;
	public int layout;
	public CharSequence title;
	public OverrideModel(T model){
		this.model = model;
	}
	
	public OverrideModel(T model, int layout, CharSequence title){
		this.title = title;
		this.layout = layout;
		this.model = model;
	}
	
	public OverrideModel<T> set(int layout, CharSequence title){
		this.title = title;
		this.layout = layout;
		return this;
	}
	
	@Override
	public CharSequence getTitle(){
		return title!=null?title:model.getTitle();
	}
	@Override
	public String getDescription(){
		return super.getDescription();
	}
	
	@Override
	public int getLayout(){
		return layout>0?layout:model.getLayout();
	}
	@Override
	public boolean getData(View layout, int position){
		// The wrapped model binds first and its result is returned; Model's own binding runs
		// afterwards and its result is ignored.
		boolean result = model.getData(layout, position);
		super.getData(layout, position);
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater, Context context, int position)
	{
		model.onCreateOptionsMenu(menu, inflater, context, position);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item, View view){
		return model.onOptionsItemSelected(item, view);
	}
	
	/**
	 * These factories build a WrapperModel around the given instance, or around one obtained from
	 * Util.get for the class.
	 */
	static public<T extends Model> WrapperModel<T> get(T model){
		return new WrapperModel<T>(model);
	}
	static public<T extends Model> WrapperModel<T> get(Class<T> model){
		return new WrapperModel<T>(Util.get(model));
	}
	
	@Override
	public void onStart(View child){
		model.onStart(child);
	}
	
	@Override
	public void onResume(View child){
		model.onResume(child);
	}
	
	@Override
	public void onDestroy(View child){
		model.onDestroy(child);
	}
	
	@Override
	public void onPause(View child){
		model.onPause(child);
	}
	
	@Override
	public boolean equals(Object o){
		// Equal to whatever the wrapper itself or the wrapped model equals, so a wrapper compares
		// equal to the model it wraps.
		return super.equals(o)||model.equals(o);
	}
	
	@Override
	public String getId(){
		return model.getId();
	}
}
