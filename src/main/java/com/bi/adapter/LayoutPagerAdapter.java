/*
 * Pager adapter with one page per model in a list. Each page is inflated from a fixed layout or,
 * when none was given, from the model's own getLayout, then filled by the model and by an optional
 * ViewChanger. Pages are rebuilt rather than reused whenever the data set changes, and positions
 * are mapped into the list with a modulo.
 */
package com.bi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bi.Util;
import com.bi.model.Model;
import com.bi.model.ViewChanger;
import com.valdevel.ipos.R;

import java.util.List;
import java.util.Stack;

public class LayoutPagerAdapter<T extends Model> extends PagerAdapter {
    private final List<T> models;
    private final Stack<View> recycle = new Stack<View>();
    /**
     * 0 means no fixed layout, so each model chooses its own.
     */
    private int layout = 0;
    private ViewChanger vc;

	public LayoutPagerAdapter(List<T> items) {
	    models= items;
	}

    public LayoutPagerAdapter(int lay, List<T> items) {
	    layout= lay;
	    models= items;
	}
    
    @Override 
    public boolean isViewFromObject(View view, Object obj) { 
	return view==obj; 
    }

    // Always recreate pages when the data set changes
    @Override
    public int getItemPosition(Object object) {
	return POSITION_NONE;
    }

    /* Size of pagerAdapter is control over here */
    @Override
    public int getCount() {
	return models.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
		if (models.size()>0) {
		  final int actualPosition= position%models.size();
		  View view= (View)obj;
		  container.removeView(view);
		}
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
	    // With no models, nothing is inflated and 0 is returned as the page object.
	    if (models.size()<=0) return 0;
	  final int actualPosition= position%models.size();
	  Model model = models.get(actualPosition);
	  Integer lay = layout>0 ? layout : model.getLayout();
	  final View layout = ((LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(lay, container, false);               
	  // Stores the adapter's fixed layout id as the tag, which is 0 when the layouts come from the
	  // models.
	  layout.setTag(R.id.content, this.layout);
	  if (Util.defaultFont != null) {
		  Util.setAppFont(layout, Util.defaultFont);
	  }
	  // The model fills the view and runs onStart before the page is attached, and the ViewChanger
	  // runs last, so it sees and can change what the model wrote.
	  model.getData(layout,actualPosition);
	  model.onStart(layout);
	  container.addView(layout);
	  if (vc != null) {
		  vc.getData(layout, actualPosition);
	  }
	  return layout;
    }
    
    public T getItemAt(int position) {
	// Requires a non-empty list, because the modulo throws ArithmeticException when the size is
	// zero; for example, position 5 with 3 models gives index 2.
	final int actualPosition= position%models.size();
	return models.get(actualPosition);
    }

    @Override
    public CharSequence getPageTitle(int position) {
	final int virtualPosition= position%models.size();
	return models.get(virtualPosition).toString();
    }
    
    public void setVC(ViewChanger vc) {
    	this.vc = vc;
    }
}
