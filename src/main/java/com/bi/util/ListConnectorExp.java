/*
 * Keeps every added entry in fullContent while the list itself holds only the entries that pass
 * the current filter, and keeps both in step on each add, remove and clear. notifyAdapter posts
 * change notices to the main thread, and a static counter with an UpdateListener tracks running
 * background updates. Unlike ListConnector, the updater is held strongly, and the fallback redraw
 * goes to a Models instance that setModels adds without dropping adapters. There are no
 * ReturnInterface callbacks, and setTimeline always fetches in the background. Its counter and
 * listener are statics of this class, separate from ListConnector's.
 */
package com.bi.util;

import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.Models;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ListConnectorExp<E> extends ArrayList<E> {

    private static final long serialVersionUID = 8582608389792785512L;
    protected transient WeakReference<ArrayAdapter<E>> adapter = new WeakReference<ArrayAdapter<E>>(null);
    private transient WeakReference<BaseExpandableListAdapter> e_adapter = new WeakReference<BaseExpandableListAdapter>(null);
    protected transient WeakReference<PagerAdapter> pager = new WeakReference<PagerAdapter>(null);
    /**
     * Held strongly, so the updater stays alive as long as this list does.
     */
    private transient ListUpdater update;
    private transient Request<? extends List<E>> r;
    private transient String id;
    /**
     * Asked to redraw only when no adapter and no pager is attached; setModels leaves any adapters
     * in place, so adapters take precedence.
     */
    protected transient WeakReference<Models<E>> models = new WeakReference<Models<E>>(null);

    private static UpdateListener updateListener;
    private transient Filter<E> filter;
    private String filterString = "";
    // Number of updates currently running across all lists
    private static int counter;
    // Unfiltered contents; the list itself only holds entries that pass the filter
    private ArrayList<E> fullContent = new ArrayList<E>();

    public ListConnectorExp(Collection<E> objects) {
        super();
        addAll(objects);
    }

    public ListConnectorExp(E... objects) {
        super();
        addAll(Arrays.asList(objects));
    }

    public ListConnectorExp() {
        super();
    }

    public void setAdapter(ArrayAdapter<E> adapter) {
        this.adapter = new WeakReference<ArrayAdapter<E>>(adapter);
    }


    public void setAdapter(BaseExpandableListAdapter adapter) {
        e_adapter = new WeakReference<BaseExpandableListAdapter>(adapter);
    }

    public void setModels(Models<E> models) {
        this.models = new WeakReference<Models<E>>(models);
    }

    public void setUpdater(ListUpdater update) {
        this.update = update;
    }

    public ListUpdater getUpdater() {
        return update;
    }

    /**
     * Per-list guard against overlapping updates. It is cleared at the end of onPostExecute, so an
     * update requested inside onFinish is ignored.
     */
    private boolean isUpdating;

    /**
     * Runs onBackground on an AsyncTask worker thread and onFinish on the main thread.
     * updateStarted is sent on each accepted call, but updateFinished only when the shared counter
     * reaches zero, so the listener sees one finish per burst of overlapping updates.
     */
    public void update() {
        if (isUpdating)
            return;
        isUpdating = true;
        counter++;
        if (updateListener != null) {
            updateListener.updateStarted();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.w("URL", "doInBackground" + String.valueOf(update));
                if (adapter.get() != null) {
                    adapter.get().getContext();
                }
                if (update != null) {
                    update.onBackground();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                // The counter drops on the main thread, before onFinish runs, and never goes
                // below zero.
                counter--;
                if (counter < 0) {
                    counter = 0;
                }
                System.out.println("Update:Counter:" + counter);

                if (update != null) {
                    update.onFinish();
                }
                notifyAdapter();
                if (counter == 0 && updateListener != null) {
                    updateListener.updateFinished();
                }
                isUpdating = false;
            }
        }.execute();
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        this.pager = new WeakReference<PagerAdapter>(adapter);
    }

    public static interface ListUpdater {
        public void onBackground();

        public void onFinish();
    }

    public static interface Filter<E> {
        public boolean filter(E o, String filterString);
    }

    public void setFilter(Filter<E> filter) {
        this.filter = filter;
    }

    public Filter<E> getFilter() {
        return filter;
    }

    /**
     * Case-insensitive substring match on toString using English lowercasing; an empty filter text
     * matches everything. It is raw-typed, so it fits any element type.
     */
    public static final Filter DEFAULT_FILTER = new Filter() {
        @Override
        public boolean filter(Object o, String filterString) {
            if (filterString.length() > 0) {
                return o.
                        toString().
                        toLowerCase(Locale.ENGLISH).
                        contains(filterString.toLowerCase(Locale.ENGLISH));
            }
            return true;
        }
    };


    /**
     * Acts only when a Filter is set and the text changed; null counts as empty. The visible list
     * is rebuilt from fullContent in its order, and adapters are notified once.
     */
    public void filter(String filterString) {
        if (filterString == null) filterString = "";
        Log.v("Filter:", filterString + ":" + this.filterString + ":" + !filterString.equals(this.filterString));
        if (filter != null && !filterString.equals(this.filterString)) {
            this.filterString = filterString;
            super.clear();
            E o;
            for (E aFullContent : fullContent) {
                o = aFullContent;
                if (filter.filter(o, this.filterString)) {
                    super.add(o);
                }
            }

            notifyAdapter();
        }
    }


    /**
     * Posted to the main thread, so adapters refresh after the current main-thread work, not
     * during this call. Models.updateView runs only as a fallback when no adapter or pager is set
     * or still alive.
     */
    public void notifyAdapter() {
        Util.mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.get() != null) {
                    Log.w("LIST:", "UPDATE:ADAPTER");
                    adapter.get().notifyDataSetChanged();
                }
                if (e_adapter.get() != null) {
                    e_adapter.get().notifyDataSetChanged();
                }

                if (pager.get() != null) {
                    pager.get().notifyDataSetChanged();
                }
                Log.w("TIME:RES:", adapter.get() + ":" + e_adapter.get() + ":" + pager.get() + ":" + models.get());
                if (adapter.get() == null && e_adapter.get() == null && pager.get() == null && models.get() != null) {
                    models.get().updateView();
                }
            }
        });
    }

    /**
     * Always stored in fullContent; false means the entry was kept but hidden by the filter.
     */
    @Override
    public boolean add(E object) {
        fullContent.add(object);
        if (filter != null) {
            if (filter.filter(object, this.filterString)) {
                return super.add(object);
            } else {
                return false;
            }

        }

        return super.add(object);
    }

    @Override
    public void add(int index, E object) {
        fullContent.add(index, object);
        if (filter != null) {
            if (filter.filter(object, this.filterString)) {
                super.add(index, object);
            }
        } else {
            super.add(index, object);
        }
    }

    /**
     * With a filter the result is true whether or not any entry passed.
     */
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        fullContent.addAll(collection);
        if (filter != null) {
            for (E o : collection) {
                if (filter.filter(o, this.filterString)) {
                    super.add(o);
                }
            }
            return true;
        }

        return super.addAll(collection);

    }

    /**
     * Passing entries go in one after another from the index, keeping their order in the visible
     * list. This returns true even if nothing passed.
     */
    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        fullContent.addAll(index, collection);
        if (filter != null) {
            for (E o : collection) {
                if (filter.filter(o, this.filterString)) {
                    super.add(index++, o);
                }
            }
            return true;
        }
        return super.addAll(index, collection);
    }

    @Override
    public void clear() {
        fullContent.clear();
        super.clear();

    }

    /**
     * The index is into the visible list; fullContent loses the first entry equal to the one
     * removed.
     */
    @Override
    public E remove(int index) {
        E o = super.get(index);
        fullContent.remove(o);
        return super.remove(index);
    }

    /**
     * The result reflects only the visible list: a filtered-out entry still leaves fullContent,
     * but false comes back.
     */
    @Override
    public boolean remove(Object object) {
        fullContent.remove(object);
        return super.remove(object);
    }

    /**
     * Reports the current state to a new listener at once; null clears the listener.
     */
    public static void setUpdateListener(UpdateListener updateListener) {
        ListConnectorExp.updateListener = updateListener;
        if (ListConnectorExp.updateListener != null) {
            if (counter > 0) {
                ListConnectorExp.updateListener.updateStarted();
            } else {
                ListConnectorExp.updateListener.updateFinished();
            }
        }
    }

    public static interface UpdateListener {
        public void updateStarted();

        public void updateFinished();
    }

    /**
     * Stored for callers only; the list itself never reads them.
     */
    private transient View header;
    private transient View footer;

    public View getHeader() {
        return header;
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public View getFooter() {
        return footer;
    }

    public void setFooter(View footer) {
        this.footer = footer;
    }

    /**
     * Shows a stored copy found by Util.getInstance under id at once, then starts requestAsync. A
     * non-null result is stored under id and replaces the contents; a null result leaves them.
     * There is no forced synchronous path, and no fetch time is recorded.
     */
    public <U extends List<E>> ListConnectorExp<E> setTimeline(Request<U> r, final String id) {
        this.r = r;
        this.id = id;
        if (id != null) {
            List res = Util.getInstance(r.cls, id);
            if (res != null) {
                clear();
                addAll(res);
                notifyAdapter();
            }
        }
        r.requestAsync(null, new Util.ReturnInterface<U>() {
            @Override
            public void get(U result) {
                if (result != null) {
                    if (id != null) {
                        Util.setInstance(result, id);
                    }

                    clear();
                    addAll(result);
                    notifyAdapter();

                }
            }
        }, 1);
        return this;
    }

    /**
     * Repeats the last setTimeline, and only if it left a request and a non-null id.
     */
    public void reload() {
        if (r != null && id != null) {
            setTimeline(r, id);
        }
    }

}
