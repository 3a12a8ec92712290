/*
 * Pager adapter that inflates one fixed layout for each page and caches each page view by
 * position, so returning to a page reattaches the same view instead of inflating it again;
 * subclasses supply the page count.
 */
package com.bi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class EfficientPagerAdapter extends PagerAdapter {
    private final int layout;
    /**
     * Entries are only ever added, so every page that has been visited keeps its view in memory.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    
    public EfficientPagerAdapter(int lay) {
       layout = lay; 
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View)obj);
	}
    
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        if (views.get(position) == null) {
            LayoutInflater linf = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = linf.inflate(this.layout, container, false);
            views.put(position, layout);
            container.addView(layout);
            return views.get(position);
        }
        // A cached view is added back to the container after destroyItem removed it.
        container.addView(views.get(position));
        return views.get(position);
    }
    
    @Override 
    public boolean isViewFromObject(View view, Object obj) { 
	return view==obj; 
    }
}
