/*
 * Extends Models with incremental loading: a PagedModel supplies items by offset, and scrolling
 * near the end of a list or grid fetches the next page on a background thread. update_thread acts
 * as a busy flag, so only one reload or page load runs at a time. A loading view registered
 * through footer is shown on the main thread before each fetch and hidden after it. comment adds a
 * header view that slides in and out as the list scrolls.
 */
package com.bi.model;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bi.Util;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

public class PagingModels<T, U extends PagedModel<T>> extends Models<T>{
	private static final long serialVersionUID = 1L;
	/**
	 * Source of pages; SelfPagingModels points it at itself.
	 */
	public transient U next_page;
	public transient View loading;
	protected transient Thread update_thread;
	public transient Class<U> cls;
	public PagingModels(String title, int layout, U next_page){
		// Starts the first page load immediately through setPager.
		super(title, layout);
		setPager(next_page);
	}
	
	public PagingModels(ListConnector<T> timeline) {
		super(timeline);
	}
	public PagingModels(String title, int layout, List<T> y) {
		super(title, layout, y);
	}
	public PagingModels(String title, int layout, ListConnector<T> timeline) {
		super(title, layout, timeline);
	}
	public PagingModels(String title, int layout, T... arrays) {
		super(title, layout, arrays);
	}
	public PagingModels(String url, String title, int layout, Class<T[]> cls) {
		super(url, title, layout, cls);
	}
	public PagingModels(String url, String title, int layout) {
		super(url, title, layout);
	}
	public PagingModels(T... arrays) {
		super(arrays);
	}
	
	public PagingModels reload(){
		final ListConnector<T> timeline = getTimeline();
		// Skipped while another load runs; unlike loadPage it does not check hasNext, so a reload
		// can refetch even after the last page.
		if(update_thread==null&&next_page!=null){
			Util.mainThread.post(new Runnable() {
				@Override
				public void run() {
					if(loading!=null)
						loading.setVisibility(View.VISIBLE);
				}
			});
			update_thread = new Thread(){
				@Override
				public void run(){
					try{
						Log.v("Response:Update:",""+next_page);
						// Fetches from offset 0 and replaces the contents only when the result is
						// non-empty, so an empty or failed fetch keeps the current items;
						// exceptions are swallowed.
						List<T> array = next_page.get(0);
						if(!isEmpty(array)){
							timeline.clear();
							timeline.addAll(array);
							updateView();
							onUpdate(0);
						}
					}catch(Exception ex){}
					Util.mainThread.post(new Runnable() {
						@Override
						public void run() {
							if(loading!=null){
								loading.setVisibility(View.GONE);
								Log.v("Footer:",""+(loading.getVisibility()==View.VISIBLE));
							}
						}
					});
					// The thread reference is cleared last, which lets the next reload or loadPage
					// start.
					update_thread = null;
				}
			};
			update_thread.start();
		}
		return this;
	}
	
	protected void loadPage(){
		Log.v("Page:Load:",(update_thread==null)+":"+(next_page!=null)+":"+(next_page!=null&&next_page.hasNext()));
		if(update_thread==null&&next_page!=null&&next_page.hasNext()){
			Util.mainThread.post(new Runnable() {
				@Override
				public void run() {
					if(loading!=null)
						loading.setVisibility(View.VISIBLE);
				}
			});
			update_thread = new Thread(){
				@Override
				public void run(){
					try{
						// The current item count is the offset, e.g. with 20 items loaded the page
						// starting at 20 is requested.
						loadNextPage(getTimeline().size());
					}catch(Exception ex){
						Log.e("Page:Load:",Log.getStackTraceString(ex));
					}
					Util.mainThread.post(new Runnable() {
						@Override
						public void run() {
							if(loading!=null){
								loading.setVisibility(View.GONE);
								Log.v("Footer:",""+(loading.getVisibility()==View.VISIBLE));
							}
						}
					});
					update_thread = null;
				}
			};
			update_thread.start();
		}
	}
	
	protected void loadNextPage(int offset){
		final ListConnector<T> timeline = getTimeline();
		if(next_page!=null&&next_page.hasNext()){
			Log.v("Response:Update:",""+next_page);
			List<T> array = next_page.get(offset);
			if(!isEmpty(array)){
				timeline.addAll(array);
				// Appending after earlier items only notifies the adapter, while the first page
				// triggers a full updateView; onUpdate receives the offset so subclasses can
				// react.
				if(offset>0)
					timeline.notifyAdapter();
				else
					updateView();
				onUpdate(offset);
			}
		}
	}
	
	protected void onUpdate(int position){}
	
	public void setPager(U next_page){
		this.next_page = next_page;
		final ListConnector<T> timeline = getTimeline();
		// Switching pagers empties the list, so items from the old source are gone before the
		// first page loads.
		if(!isEmpty(timeline)){
			timeline.clear();
		}
		loadPage();
	}
	
	public void list(View v){
		if(v instanceof ListView){
			((ListView)v).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}
				@Override
				public void onScroll(AbsListView arg0, int offset, int visible, int total) {
					// Loads when the last visible row is within two of the end, e.g. first row 15,
					// 4 visible and 20 in total gives 19 >= 18.
					if((offset+visible)>=(total-2))
						loadPage();
				}
			});
		}else if(v instanceof GridView){
			((GridView)v).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}
				@Override
				public void onScroll(AbsListView arg0, int offset, int visible, int total) {
					if((offset+visible)>=(total-2))
						loadPage();
				}
			});
		}
	}
	
	public void comment(final View v, final View item){
		form(v);
		try{
			final ListView lv = (ListView)item.findViewById(R.id.list);
			setUpView(v, lv);
			v.setVisibility(View.GONE);
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				int old_pos = Integer.MIN_VALUE;
				int old_scroll = 0, scroll = 0;
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}
				@Override
				public void onScroll(AbsListView arg0, int offset, int visible, int total) {
					if((offset+visible)>=(total-2))
						loadPage();
					// The header view appears only once more than 20 rows are reached or the end
					// is visible, and it starts translated fully above by its own height.
					if(((offset+visible)>20||(offset+visible)>=total)&&v.getVisibility()!=View.VISIBLE){
						v.setVisibility(View.VISIBLE);
						scroll = -v.getHeight();
						ViewHelper.setTranslationY(v, scroll);
					}
					if(v.getVisibility()==View.VISIBLE){
						// Follows the first row after the headers: when the first visible position
						// changes, old_scroll restarts at the new row's top, so the switch to
						// another child adds no delta. Each delta then moves the header, clamped
						// between its negative height and 0; e.g. height 100 and scroll -100 with
						// a 30 px downward move gives -70, while further upward movement stays at
						// -100.
						View child = lv.getChildAt(lv.getHeaderViewsCount());
						Log.v("Header:2:", child+":"+lv.getHeaderViewsCount());
						if(child!=null){
							int top = child.getTop();
							if(old_pos!=offset)
								old_scroll = top;
							old_pos = offset;
							int t = scroll;
							scroll+=top-old_scroll;
							scroll = Math.max(Math.min(scroll, 0),-v.getHeight());
							t = scroll;
							Log.v("Header:",""+(lv.getTop()+":"+top+":"+old_scroll+":"+scroll+":"+(top-old_scroll)));
							old_scroll = top;
							ViewHelper.setTranslationY(v,scroll);
						}
					}
				}
			});
		}catch(Exception ex){
			Log.e("Header:",Log.getStackTraceString(ex));
		}
	}
	
	public void footer(View v){
		loading = v;
	}
	
	private void setUpView(final View v, final ListView lv)
	{
		// Adds an empty spacer header once, with the adapter detached meanwhile as older ListView
		// versions require. The Util.onViewUp callback sizes the spacer to v's height, so list
		// content starts below the overlaying header.
		if(lv.getHeaderViewsCount()<=0){
			ListAdapter adapter = lv.getAdapter();
			lv.setAdapter(null);
			final View vi = new View(v.getContext());
			lv.addHeaderView(vi);
			Util.onViewUp(v,new Util.ReturnInterface<View>() {
				@Override
				public void get(View value) {
					ViewGroup.LayoutParams params = Util.generateLayoutParams(lv);
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					params.height = v.getHeight();
					vi.setLayoutParams(params);
				}
			});
			lv.setAdapter(adapter);
		}
	}
}
