/*
 * Pager adapter with exactly one page, which is inflated fresh from the given layout each time it
 * is instantiated and removed from the container on destroy.
 */
package com.bi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bi.Util;
import com.valdevel.ipos.R;

public class EmptyPagerAdapter extends PagerAdapter {
	private int layout;

	public EmptyPagerAdapter(int lay) {
	    layout = lay;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		 container.removeView((View)obj);   

	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		  final View layout = ((LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layout, container, false);               
		  // Tags the page with its layout id under R.id.content, and applies the default font
		  // before the page is attached when a font is set.
		  layout.setTag(R.id.content, this.layout);
		  if (Util.defaultFont != null) {
			  Util.setAppFont(layout, Util.defaultFont);
		  }
		  container.addView(layout);
		  return layout;
	}

	@Override
	public int getCount() {
		return 1;
	}
	
    @Override 
    public boolean isViewFromObject(View view, Object obj) { 
        return view==obj; 
    }
}
