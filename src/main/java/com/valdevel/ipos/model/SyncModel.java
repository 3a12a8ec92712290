/*
 * Keeps a local list of new items (pending) and edited items (updated), uploads them on a
 * background task through getData, and merges the server result into finished, newest id first.
 * The lock on this guards pending and updated, while finished is locked on itself. Each upload
 * snapshots both lists, makes the request, merges the result, and then removes only the
 * snapshotted items, so items added during the request stay queued for the next run.
 */
package com.valdevel.ipos.model;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Model;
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
	protected static final int CANCELED = -1;
	/**
	 * Ids are compared as integers in descending order, so "10" comes before "9". If either id is
	 * not numeric, the comparison falls back to reversed string order.
	 */
	protected final transient Comparator<T> ID_COMPARATOR = new Comparator<T>() {
		@Override
		public int compare(T item1, T item2) {
			try {
				int id1 = Integer.valueOf(item1.getId()), id2 = Integer.valueOf(item2.getId());
				return id2 - id1;
			} catch (Exception e) {
				return -item1.getId().compareTo(item2.getId());
			}
		}
	};
	public ArrayList<T> pending, updated;
	public List<T> finished;
	public String timestamp;
	
	public transient int notif;
	public transient String title;
	public transient int layout;
	public transient boolean auto_sync;

	public transient Thread uploading;
	public transient Runnable updating;
	
	public SyncModel() {
		pending = new ArrayList<T>();
		updated = new ArrayList<T>();
		finished = Ut.synchronizedList();
		timestamp = null;
		auto_sync = false;
	}
	
	public SyncModel(String title, int layout) {
		this(); this.title = title; this.layout = layout;
	}
	
	protected abstract String getTime(T item);
	protected abstract List<T> getData(ArrayList<T> added, ArrayList<T> updated);
	
	public ArrayList<T> getlist() {
		ArrayList<T> list = new ArrayList<T>();
		synchronized (this) { list.addAll(pending); }
		list.addAll(finished);
		return list;
	}
	@Override
	public void onResume(View view) {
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
	
	public void put(List<T> list) {
		// New items are inserted at the front so the newest ones show first in getlist.
		synchronized (this) { pending.addAll(0, list); }
		updateView();
		Util.setInstance(this);
		startUpdateThread();
	}
	public void addItem(T item) {
		synchronized (this) { pending.add(0, item); }
		updateView();
		Util.setInstance(this);
		startUpdateThread();
	}
	public void update(T item) {
		synchronized (this) {
			// An item that is still pending is not queued as updated, because it will be uploaded
			// with pending anyway. Removing it before adding it again keeps one entry, as judged
			// by equals, and moves it to the end.
			if (!pending.contains(item)) {
				updated.remove(item);
				updated.add(item);
			}
		}
		Util.setInstance(this);
		startUpdateThread();
	}
	
	public void startUpdateThread() {
		startUpdateThread((Context)null);
	}
	public void startUpdateThread(Context context) {
		startUploadThread();
	}
	public void startUploadThread() {
		// At most one upload task runs at a time; a new one starts only when there is none or the
		// last one has finished.
		if (uploading == null || !uploading.isAlive())
			uploading = Util.loadTask(getActivity(), new Runnable() {
				@Override
				public void run() {
					try {
						// with auto sync, retry the upload every 5 minutes after a success
						if (startUpload())
							if (auto_sync) {
								final Timer timer = new Timer();
								// The timer cancels itself before starting the next upload, so
								// each success schedules one follow-up run.
								timer.schedule(new TimerTask() {@Override public void run() {timer.cancel(); startUploadThread();}}, 300000);
							}
						uploading = null;
					} catch (Exception e) {
						Log.e("UPLOAD:", Log.getStackTraceString(e));
					}
				}
			});
	}
	
	public boolean startUpload() {
		//save current state
		ArrayList<T> added, updated;
		synchronized (this) {
			// The snapshots are taken under the lock, so only these exact items are removed once
			// the request succeeds.
			added = new ArrayList<T>(pending);
			updated = new ArrayList<T>(this.updated);
		}
		//upload & edit data (synchronize)
		List<T> result = getData(added, updated);
		//update finished & timestamp
		if (!isEmpty(result)) {
			// The sync timestamp is taken from the first result item, so getData should return the
			// newest item first.
			timestamp = getTime(result.get(0));
			synchronized (finished) {
				// Removing the items before adding them replaces older copies instead of
				// duplicating them; the sort then restores id order.
				finished.removeAll(result);
				finished.addAll(0, result);
				Collections.sort(finished, ID_COMPARATOR);
			} 
		}
		// A null result means the request failed: both queues are kept and a false CONNECTION
		// broadcast is sent. An empty but non-null result still clears the snapshotted items.
		if (result != null) {
			//save new pending & updated
			synchronized (this) {
				this.pending.removeAll(added);
				this.updated.removeAll(updated);
			}
			updateView(); Ut.setInstance(this);
			SimpleReceiver.broadcast(App.baseContext, "CONNECTION", true);
			return true;
		} else {
			SimpleReceiver.broadcast(App.baseContext, "CONNECTION", false);
			return false;
		}
	}
	
	protected abstract void remove(View view, T data);
	
	@Override
	protected boolean overrideChild(View li, int resId, final Model object, int pos, List<? extends Model> list) {
		// Each row's delete view is wired to the subclass's remove for that row's item.
		setField(li, R.id.delete, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remove(view, (T) object);
			}
		});
		return super.overrideChild(li, resId, object, pos, list);
	}
}
