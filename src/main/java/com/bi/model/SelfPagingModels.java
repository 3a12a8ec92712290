/*
 * Paging list that is its own page source: every constructor points next_page at this, so the
 * loader in PagingModels calls get(offset), which runs the Request synchronously with an offset
 * parameter. A response of exactly 10 items means more pages are expected, and any other size ends
 * paging.
 */
package com.bi.model;

import android.util.Log;

import com.bi.Request;
import com.bi.util.ListConnector;

import java.util.List;

public class SelfPagingModels<T> extends PagingModels<T, PagedModel<T>> implements PagedModel<T>{
	public transient Request<? extends List<T>> request;
	public transient boolean hasNext = true;
	public SelfPagingModels(ListConnector<T> timeline) {
		super(timeline);
		next_page = this;
	}
	public SelfPagingModels(String title, int layout, List<T> x) {
		super(title, layout, x);
		next_page = this;
	}
	public SelfPagingModels(String title, int layout, ListConnector<T> timeline) {
		super(title, layout, timeline);
		next_page = this;
	}
	public SelfPagingModels(String title, int layout, T... arrays) {
		super(title, layout, arrays);
		next_page = this;
	}
	public SelfPagingModels(String url, String title, int layout, Class<T[]> cls) {
		super(url, title, layout, cls);
		next_page = this;
	}
	public SelfPagingModels(String url, String title, int layout) {
		super(url, title, layout);
		next_page = this;
	}
	public SelfPagingModels(T... arrays) {
		super(arrays);
		next_page = this;
	}
	
	public SelfPagingModels<T> setPage(Request<? extends List<T>> request){
		this.request = request;
		return this;
	}
	
	@Override
	public List<T> get(int offset) {
		try{
			// A fetch from offset 0 first assumes there are no further pages, so a failing first
			// request stops paging; a null result on a later page keeps the previous flag.
			if(offset==0)
				hasNext = false;
			List<T> result = request.set("offset", ""+offset).request();
			if(result!=null)
				hasNext = result.size()==10;
			return result;
		}catch(Exception ex){
			android.util.Log.w("Response:ERROR:",android.util.Log.getStackTraceString(ex));
		}
		return null;
	}
	
	@Override
	public boolean hasNext(){
		// With no request set, there is nothing to page.
		return (request!=null)&&hasNext;
	}
}
