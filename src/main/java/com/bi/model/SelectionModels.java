/*
 * Single-choice list shown in filter_listview. Clicking the view whose id is menu_id opens this
 * model as an activity. Tapping a row records it as selected_item, reports it to onSelected, calls
 * clickfinish and redraws, and the title then shows the selection's text. The supplier constructor
 * loads the list on a background thread, and onClick either waits for that load or runs the
 * supplier itself before showing the list.
 */
package com.bi.model;

import android.view.View;

import com.bi.Util;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;

import java.util.List;

public class SelectionModels<T> extends Models<T> implements View.OnClickListener{
	public int menu_id;
	public T selected_item;
	/**
	 * Volatile, so the waiting loop in onClick sees the loader thread clear it.
	 */
	private transient volatile Thread updateThread;
	private transient Util.ReturnInterface<T> onSelected;
	private transient com.bi.Util.GetInterface<ListConnector<T>> updateTimeline;
	public SelectionModels(String title, int menu_id, ListConnector<T> timeline, Util.ReturnInterface<T> onSelected) {
		super(title, R.layout.filter_listview, timeline);
		this.menu_id = menu_id;
		this.onSelected = onSelected;
	}
	
	public SelectionModels(String title, int menu_id, Util.ReturnInterface<T> onSelected, T... items) {
		super(title, R.layout.filter_listview, items);
		this.menu_id = menu_id;
		this.onSelected = onSelected;
	}
	
	public SelectionModels(String title, int menu_id,com.bi.Util.GetInterface<ListConnector<T>> get, Util.ReturnInterface<T> onSelected) {
		super(title, R.layout.filter_listview);
		this.menu_id = menu_id;
		this.onSelected = onSelected;
		this.updateTimeline = get;
		// The empty connector created by super is discarded; null marks the list as not yet
		// loaded, which onClick checks.
		timeline = null;
		updateThread = new Thread(){
			@Override
			public void run(){
				timeline = get.get();
				updateThread = null;
			}
		};
		updateThread.start();
	}
	
	@Override
	public boolean getData(View layout, int position) {
		if(layout.getId()==menu_id)
			layout.setOnClickListener(this);
		return super.getData(layout, position);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean overrideChild(final View v, int position, final Model object,
			int level, List<? extends Model> list) {
		// Replaces any existing row listener; if onSelect is also set, Models.overrideChild then
		// installs its own listener, which takes this one's place.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v0) {
				selected_item = (T)object;
				if(onSelected!=null)
					onSelected.get(selected_item);
				clickfinish(v0);
				updateView();
			}
		});
		return super.overrideChild(v, position, object, level, list);
	}
	
	@Override
	public CharSequence getTitle(){
		return selected_item != null?selected_item.toString():super.getTitle();
	}
	
	@Override
	public void onClick(View v) {
		if(timeline==null){
			// While the loader still runs, a LoadModel polls every 400 ms until it finishes; once
			// no loader is left, it calls the supplier itself. In both cases success means a
			// non-null timeline.
			if(updateThread!=null){
				// wait for the loading thread started in the constructor
				new LoadModel(v.getContext(), this) {
					@Override
					protected boolean load(Util.ReturnInterface<Integer> onPost) {
						try{
							while(updateThread!=null)
								Thread.sleep(400);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						return SelectionModels.this.timeline!=null;
					}
				}.showAsActivity(v.getContext());
			}else{
				new LoadModel(v.getContext(), this) {
					@Override
					protected boolean load(Util.ReturnInterface<Integer> onPost) {
						SelectionModels.this.timeline = updateTimeline.get();
						return SelectionModels.this.timeline!=null;
					}
				}.showAsActivity(v.getContext());
			}
		}else showAsActivity(v.getContext());
	}
}
