/*
 * Keeps items in three lists: new ones waiting to be sent, changed ones, and finished ones already
 * synced. A subclass's getData pushes them on a background task. Adding or updating an item
 * records it, saves the instance through Util.setInstance and starts the upload task if none is
 * running. Each pass copies the pending and updated lists, hands the copies to getData, merges the
 * returned items into finished sorted newest first, removes the sent items and broadcasts a
 * CONNECTION flag. After a successful pass with auto_sync set, another pass is scheduled one
 * second later.
 */
package com.bi.model;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SyncModel<T extends Model> extends Model {
	private static final long serialVersionUID = -1740897078731572289L;
	public SyncModel() {
		
	}
	public SyncModel(String title, int layout) {
		this.title = title;
		this.layout = layout;
	}
	public transient String title;
	public transient int layout;
	public transient boolean auto_sync = true;
	public ArrayList<T> pending = new ArrayList<T>(); 
	public ArrayList<T> updated = new ArrayList<T>(); 
	public ArrayList<T> finished = new ArrayList<T>(); 
	public String timestamp = null;
	
	/**
	 * Pending items come first, followed by the finished ones.
	 */
	public ArrayList<T> getlist() {
		ArrayList<T> result = new ArrayList<T>();
		result.addAll(pending);
		result.addAll(finished);
		return result;
	}
	@Override
	public void onResume(View v) {
		startUpdateThread();
	}
	@Override
	public int getLayout() {
		return layout;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}
	public void put(List<T> l) {
		pending.addAll(0,l);
		updateView();
		Util.setInstance(this);
		startUpdateThread();
	}
	public void addItem(T t) {
		// An item already pending, judged by equals, is not added again, but saving and uploading
		// still run.
		if (!pending.contains(t)) {
			pending.add(0, t);
			updateView();
		}
		Util.setInstance(this);
		startUpdateThread();
	}
	// Newest first: numeric ids descending, otherwise string ids descending
	protected final transient Comparator<T> ID_COMPARATOR = new Comparator<T>() {
		
		@Override
		public int compare(T lhs, T rhs) {
			int l,r;
			try {
				l = Integer.valueOf(lhs.getId());
				r = Integer.valueOf(rhs.getId());
				// Numeric ids sort in descending order, so "12" comes before "3". If either id is
				// not an integer, the reversed string comparison is used instead, so "b" comes
				// before "a".
				return r-l;
			}catch(Exception ex) {}
			return -lhs.getId().compareTo(rhs.getId());
		}
	};
	
	protected abstract void remove(View v, T t);
	protected abstract String getTime(T t);
	protected abstract List<T> getData(ArrayList<T> p, ArrayList<T> u);
	public void update(T t) {
		// An item that is still pending is not also queued as updated. Otherwise it moves to the
		// end of the updated list.
		if (!pending.contains(t)) {
			updated.remove(t);
			updated.add(t);
		}
		Util.setInstance(this);
		startUpdateThread();
	}
	public transient Runnable updating;
	protected final static int CANCELED = -1;
	public void startUpdateThread() {
		startUpdateThread(null);
	}
	public void startUpdateThread(Context context) {
		startUploadThread();
	}
	public transient Thread uploading;
	public void startUploadThread() {
		// Only one upload task runs at a time, and a call made while it is alive does nothing.
		if (uploading==null||!uploading.isAlive()) {
			uploading = Util.loadTask(getActivity(), new Runnable() {
				
				@Override
				public void run() {
					try {
					if (startUpload()&&auto_sync) {
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								timer.cancel();
								SyncModel.this.startUploadThread();
							}
						}, 1000);
					}
					// Clears the handle so that the timer's follow-up call can start a new task.
					uploading = null;
					} catch(Exception ex) {Log.e("UPLOAD:", Log.getStackTraceString(ex));}
				}
			});
		}
	}
	
	protected boolean startUpload() {
		// Works on snapshots, so items added during an upload stay in the lists for the next pass.
		ArrayList<T> tp = new ArrayList<T>(pending);
		ArrayList<T> tu = new ArrayList<T>(updated);
		List<T> tf = getData(tp, tu);
		if (!isEmpty(tf)) {
			timestamp = getTime(tf.get(0));
			finished.removeAll(tf);
			finished.addAll(0,tf);
			Collections.sort(finished, ID_COMPARATOR);
		}
		
		// A null result counts as failure: nothing is removed and false is broadcast. An empty
		// list that is not null still counts as success and clears the items that were sent.
		if (tf!=null) {
			pending.removeAll(tp);
			updated.removeAll(tu);
		}
		
		if (tf!=null) {
			this.updateView();
			Ut.setInstance(this);
			SimpleReceiver.broadcast(App.baseContext, "CONNECTION", Boolean.valueOf(true));
			return true;
		}
		SimpleReceiver.broadcast(App.baseContext, "CONNECTION", Boolean.valueOf(false));
		return false;
	}
	
	@Override
	protected boolean overrideChild(View v, int position, Model item,
			int revPostion, List<? extends Model> list) {
		setField(v, R.id.delete,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remove(v, (T) item);
			}
		});
		return super.overrideChild(v, position, item, revPostion, list);
	}

}
