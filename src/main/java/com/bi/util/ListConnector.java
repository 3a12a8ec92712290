/*
 * An ArrayList that keeps two views of its data: fullContent holds every entry added, while the
 * list itself holds only the entries that pass the current filter. Each add, remove and clear
 * keeps both in step. Whoever shows the list registers adapters, a pager, a Model or
 * ReturnInterface callbacks, and notifyAdapter tells all of them on the main thread after a
 * change. setTimeline fills the contents from a Request, first loading a stored copy by id and
 * then replacing it with the request result. A static counter and UpdateListener report when
 * background updates started through update are running, and a static map shares lists by id.
 */
package com.bi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.App;
import com.valdevel.ipos.Ut;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapters, the pager and the Model are held through weak references, so the list does not keep
 * views alive; a reference whose target has been collected is skipped when notifying.
 */
public class ListConnector<E> extends ArrayList<E> {

    private static final long serialVersionUID = 8582608389792785512L;
    protected transient WeakReference<ArrayAdapter<E>> adapter = new WeakReference<ArrayAdapter<E>>(null);
    private transient WeakReference<BaseExpandableListAdapter> e_adapter = new WeakReference<BaseExpandableListAdapter>(null);
    protected transient WeakReference<PagerAdapter> pager = new WeakReference<PagerAdapter>(null);
    /**
     * Asked to redraw only when no adapter and no pager is attached; see notifyAdapter.
     */
    protected transient WeakReference<Model> models = new WeakReference<Model>(null);
    /**
     * Held weakly, so the caller must keep the updater reachable, or update may find it gone and
     * skip onBackground or onFinish.
     */
    private transient WeakReference<ListUpdater> update = new WeakReference<ListUpdater>(null);
    /**
     * Remembered by setTimeline so that reload can repeat the same request under the same id.
     */
    private transient Request<? extends List<E>> r;
    private transient String id;
    /**
     * Shared by all ListConnector instances and set through setUpdateListener.
     */
    private static UpdateListener updateListener;
    public transient Filter<E> filter;
    /**
     * The filter text last applied. It starts empty, which DEFAULT_FILTER treats as matching
     * everything.
     */
    private String filterString = "";
    // Number of updates currently running across all lists
    private static int counter;
    // Unfiltered contents; the list itself only holds entries that pass the filter
    private ArrayList<E> fullContent = new ArrayList<E>();
    /**
     * Called with this list on the main thread by notifyAdapter, after the adapters and the pager.
     */
    public transient Util.ReturnInterface r_adapter;
    public transient Util.ReturnInterface r_adapter2;

    public ListConnector(Collection<E> objects) {
        super();
        addAll(objects);
    }

    public ListConnector(E... objects) {
        super();
        addAll(Arrays.asList(objects));
    }

    public ListConnector() {
        super();
    }

    public void setAdapter(ArrayAdapter<E> adapter) {
        this.adapter = new WeakReference<ArrayAdapter<E>>(adapter);
    }


    public void setAdapter(BaseExpandableListAdapter adapter) {
        e_adapter = new WeakReference<BaseExpandableListAdapter>(adapter);
    }

    /**
     * Drops the adapter and pager references because notifyAdapter calls Model.updateView only
     * when all three are null; the ReturnInterface callbacks are kept.
     */
    public void setModel(Model model) {
        adapter = new WeakReference<ArrayAdapter<E>>(null);
        e_adapter = new WeakReference<BaseExpandableListAdapter>(null);
        pager = new WeakReference<PagerAdapter>(null);
        models = new WeakReference<Model>(model);
    }

    public void setUpdater(ListUpdater update) {
        this.update = new WeakReference<ListUpdater>(update);
    }

    public ListUpdater getUpdater() {
        return update.get();
    }

    /**
     * Per-list guard: a second update call while one is running returns at once and does not touch
     * the counter.
     */
    private boolean isUpdating;

    /**
     * Runs the updater's onBackground on an AsyncTask worker thread and onFinish on the main
     * thread, then notifies adapters. The listener hears updateStarted on every call that gets
     * past the guard, but updateFinished only when the shared counter returns to zero. For
     * example, with two lists updating the counter is 2; the first finish leaves 1 and sends
     * nothing, and the second leaves 0 and fires updateFinished.
     */
    public void update() {
        if (isUpdating) return;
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
                if (update.get() != null) {
                    update.get().onBackground();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);

                if (update.get() != null) {
                    update.get().onFinish();
                }
                // The counter drops on the main thread, after onFinish runs. It is clamped
                // so it never goes below zero.
                counter--;
                if (counter < 0) {
                    counter = 0;
                }
                System.out.println("Update:Counter:" + counter);
                notifyAdapter();
                if (counter == 0 && updateListener != null) {
                    updateListener.updateFinished();
                }
                // Cleared only after all notifications, so an update call made from inside
                // onFinish is ignored.
                isUpdating = false;

            }
        }.execute();
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        this.pager = new WeakReference<PagerAdapter>(adapter);
    }

    public interface ListUpdater {
        public void onBackground();

        public void onFinish();
    }

    public interface Filter<E> {
        public boolean filter(E o, String filterString);
    }

    public void setFilter(Filter<E> filter) {
        this.filter = filter;
    }

    public Filter<E> getFilter() {
        return filter;
    }

    /**
     * Matches when the entry's toString contains the filter text, comparing English-lowercased
     * forms. For example, filter "ab" keeps "Cabin" because "cabin" contains "ab". An empty filter
     * text keeps everything. It is raw-typed, so it can be set on a list of any element type.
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
     * Rebuilds the visible list from fullContent in order, but only when a Filter is set and the
     * text differs from the last one applied; null counts as empty. Calling again with the same
     * text does nothing and sends no notification. setFilter alone does not re-filter the entries
     * already in the list.
     */
    public void filter(String filterString) {
        if (filterString == null) filterString = "";
        Log.v("Filter:", filterString + ":" + this.filterString + ":" + !filterString.equals(this.filterString));
        if (filter != null && !filterString.equals(this.filterString)) {
            this.filterString = filterString;
            // super.clear empties only the visible list, leaving fullContent intact; this class's
            // own clear would empty both.
            super.clear();
            E o;
            for (int i = 0, l = fullContent.size(); i < l; i++) {
                o = fullContent.get(i);
                if (filter.filter(o, this.filterString)) {
                    super.add(o);
                }
            }

            notifyAdapter();
        }
    }

    /**
     * Fills the first callback slot, and setAdapter2 fills the second. Both return this so that
     * calls can be chained.
     */
    public ListConnector<E> setAdapter(Util.ReturnInterface r) {
        r_adapter = r;
        return this;
    }

    public ListConnector<E> setAdapter2(Util.ReturnInterface r) {
        r_adapter2 = r;
        return this;
    }

    /**
     * Posts to the main thread, so it may be called from any thread; the adapters refresh after
     * the current main-thread work, not during this call.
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
                if (r_adapter != null) {
                    r_adapter.get(ListConnector.this);
                }
                if (r_adapter2 != null) {
                    r_adapter2.get(ListConnector.this);
                }

                Log.w("TIME:RES:", adapter + ":" + e_adapter + ":" + pager + ":" + models);
                // The Model is the fallback: it redraws only when no adapter and no pager is
                // attached or still alive.
                if (adapter.get() == null && e_adapter.get() == null && pager.get() == null && models.get() != null) {
                    models.get().updateView();
                }
            }
        });
    }

    /**
     * Every object goes into fullContent. The return value says whether it became visible, so
     * false means it was stored but filtered out.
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

    /**
     * The index is into the full list; in the visible list the entry goes after the visible
     * entries that stand before it.
     */
    @Override
    public void add(int index, E object) {
        fullContent.add(index, object);
        if (filter != null) {
            if (filter.filter(object, this.filterString)) {
                super.add(visibleIndex(index), object);
            }
        } else {
            super.add(index, object);
        }
    }

    /**
     * With a filter the result is true even when no entry passes.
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

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        // Each passing entry is inserted after the previous one, so passing entries keep their
        // order in the visible list.
        fullContent.addAll(index, collection);
        if (filter != null) {
            index = visibleIndex(index);
            for (E o : collection) {
                if (filter.filter(o, this.filterString)) {
                    super.add(index++, o);
                }
            }
            return true;
        }
        return super.addAll(index, collection);
    }

    // The number of entries before index in the full list that pass the filter.
    private int visibleIndex(int index) {
        // Callers must have checked that filter is non-null. Example: with full list [x, y, z]
        // where only x and z pass, add(2, w) makes the full list [x, y, w, z]. The sublist before
        // index 2 is [x, y], and one of those passes, so w goes to visible position 1, giving [x,
        // w, z].
        int visible = 0;
        for (E o : fullContent.subList(0, index))
            if (filter.filter(o, this.filterString)) visible++;
        return visible;
    }

    @Override
    public void clear() {
        fullContent.clear();
        super.clear();

    }

    /**
     * The index is into the visible list. The entry leaves fullContent by equality, so with
     * duplicates the first equal entry in fullContent is the one removed.
     */
    @Override
    public E remove(int index) {
        E o = super.get(index);
        fullContent.remove(o);
        return super.remove(index);
    }

    /**
     * Removes the first equal entry from both lists. The result reports only the visible list, so
     * it is false for an entry hidden by the filter, even though that entry left fullContent.
     */
    @Override
    public boolean remove(Object object) {
        fullContent.remove(object);
        return super.remove(object);
    }

    /**
     * Tells a new listener the current state at once: updateStarted if any update is running,
     * otherwise updateFinished. Passing null just removes the listener.
     */
    public static void setUpdateListener(UpdateListener updateListener) {
        ListConnector.updateListener = updateListener;
        if (ListConnector.updateListener != null) {
            if (counter > 0) {
                ListConnector.updateListener.updateStarted();
            } else {
                ListConnector.updateListener.updateFinished();
            }

        }
    }

    public static interface UpdateListener {
        public void updateStarted();

        public void updateFinished();
    }

    /**
     * Kept only for callers to read back; the list itself never uses them.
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
     * Fills the list from a request under a cache id, and a stored copy found by Util.getInstance
     * with the request's cls shows first. With force, the request runs on the calling thread, and
     * a non-null result is stored under id and replaces the contents. Without force, the fetch
     * time is recorded in App.last_updated under the request's hashCode, and requestAsync delivers
     * the result later. A null result leaves the current contents untouched.
     */
    public <U extends List<E>> ListConnector<E> setTimeline(Request<U> r, final String id, boolean force) {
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
        if (force) {
            List res = r.request();
            if (res != null) {
                if (id != null) {
                    Util.setInstance(res, id);
                }
                clear();
                addAll(res);
            }

        } else {
            App.last_updated.put(r.hashCode(), System.currentTimeMillis());

            r.requestAsync(null, new Util.ReturnInterface<U>() {
                @Override
                public void get(final U result) {
                    if (result != null) {
                        // the adapters lay out on the main thread: their list changes there too
                        Util.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                clear();
                                addAll(result);
                                notifyAdapter();
                            }
                        });
                        // Storing the result does not wait for the posted replacement to run.
                        if (id != null) {
                            Ut.setInstance(result, id);
                        }
                    }
                }
            }, 1);
        }
        return this;
    }

    /**
     * Not forced: shows the stored copy, then fetches in the background.
     */
    public <U extends List<E>> ListConnector<E> setTimeline(Request<U> r, final String id) {
        return setTimeline(r, id, false);
    }

    /**
     * Does nothing unless an earlier setTimeline left both a request and a non-null id.
     */
    public ListConnector<E> reload() {
        if (r != null && id != null) {
            return setTimeline(r, id);
        }
        return this;
    }

    /**
     * Lists shared by id, so every caller asking for the same id gets the same instance and
     * contents.
     */
    public static HashMap<String, ListConnector> timelines = new HashMap<String, ListConnector>();

    /**
     * Returns the shared list for id, building a new one when none exists or force is set; a
     * forced build replaces the old entry in the map. When a stored copy exists, it fills the list
     * at once and force is dropped, so the request then runs in the background instead of on the
     * calling thread. With a null request, the new list stays empty but is still registered under
     * id.
     */
    public static <E, U extends List<E>> ListConnector<E> getTimeline(Request<U> r, String id, boolean force) {

        ListConnector<E> inst = timelines.get(id);
        if (inst == null || force == true) {
            inst = new ListConnector<E>();
            if (r != null) {
                List res = Util.getInstance(r.cls, id);
                if (res != null) {
                    inst.addAll(res);
                    force = false;
                }
                inst.setTimeline(r, id, force);
            }
            timelines.put(id, inst);
        }

        return inst;
    }

    /**
     * The class argument only fixes the element type and is not read; this never fetches anything.
     */
    public static <E> ListConnector<E> getTimeline(Class<E> r, String id) {

        ListConnector<E> inst = timelines.get(id);
        if (inst == null) {
            inst = new ListConnector<E>();
            timelines.put(id, inst);
        }

        return inst;
    }

    /**
     * Returns the removed list, or null if none was registered under id.
     */
    public static <E> ListConnector<E> removeTimeline(String id) {
        return timelines.remove(id);
    }

    /**
     * Writes the list as JSON under id in the "LIST" preferences file. commit writes
     * synchronously, so a call on the main thread waits for the write.
     */
    public ListConnector<E> save(String id) {
        SharedPreferences settings = App.baseContext.getSharedPreferences("LIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Writing data to SharedPreferences
        editor.putString(id, Util.parser().toJson(this));
        editor.commit();


        return this;
    }

    public static <E, U extends List<E>> ListConnector<E> getTimeline(Request<U> r, String id) {
        return getTimeline(r, id, false);
    }

}
