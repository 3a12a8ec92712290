/*
 * Binds data objects to Android views by name and keeps track of those views for later refreshes.
 * getData registers a view in the static per-activity registry. getViewsData then resolves a value
 * for each named descendant through getField, which finds methods and fields by reflection and
 * caches them in the static methods map, and setView writes each value according to its type. The
 * updateView variants read the registry back and rebind on the main thread, so they reach only
 * views bound earlier. Forms are read back through getItem and extract, fields are merged by
 * reflection, and modelMap keeps one shared instance per class and id.
 */
package com.bi.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.WrapperListAdapter;

import com.bi.MainApplication;
import com.bi.Request;
import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.Util.MethodInterface;
import com.bi.Util.ReturnInterface;
import com.bi.adapter.EmptyAdapter;
import com.bi.adapter.EmptyExpandableAdapter;
import com.bi.adapter.EmptyPagerAdapter;
import com.bi.adapter.LayoutPagerAdapter;
import com.bi.adapter.ModelExpandableAdapter;
import com.bi.adapter.SimpleExpandableAdapter;
import com.bi.fragment.ModelFragment;
import com.bi.util.FastByteArrayOutputStream;
import com.bi.util.FixedList;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.OnActivityResult;
import com.bi.util.SimpleReceiver;
import com.bi.view.BottomDrawerLayout;
import com.bi.view.MaterialProgressDrawable;
import com.valdevel.ipos.App;
import com.valdevel.ipos.FilterAdapter;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.viewpagerindicator.PageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Base class for every bindable model; subclasses supply only getTitle and whatever public methods
 * or fields their layouts name. View-related state is transient, so serialization (deepCopy)
 * carries only data fields. getFields skips static and transient fields, so only plain instance
 * fields take part in getFieldMap, add, merge and copying. Equality, hashing and registry keys all
 * come from getId, which is derived from the title.
 */
@SuppressWarnings("rawtypes")
@TargetApi(11)
public abstract class Model implements Cloneable, Serializable,
		ImageLoadingListener, Comparable<Model> {
	public static Drawable background;
	public static int circleMask;
	private static final long serialVersionUID = 4372102976625158929L;
	/**
	 * Registry of bound views, keyed first by the view's activity and then by the view, with the
	 * model and list position that last bound it. Both levels are WeakHashMaps, so an entry
	 * disappears once its activity or view is collected. Only the outer map is synchronized.
	 * addView writes it; getViewMap and every updateView variant read it.
	 */
	public static final Map<Context, WeakHashMap<View, Pair<Model, Integer>>> modelViewMap = Collections
			.synchronizedMap(new WeakHashMap<Context, WeakHashMap<View, Pair<Model, Integer>>>());
	protected transient boolean notInitiated = true;
	/**
	 * Matches "?" followed by a positive integer with no leading zero. getLayout(Object) uses it
	 * to read a layout id from a tag: "?12" yields 12, while "?0", "?012" or "12" fall back to
	 * getLayout().
	 */
	public static final String tag_regex = "^\\?[1-9][0-9]*$";
	private transient Dialog currentDialog;
	/**
	 * Fragment and view are held weakly so that a long-lived model does not keep a destroyed
	 * screen in memory. The dialog is held strongly until its dismiss listener clears it.
	 */
	private transient WeakReference<ModelFragment> currentFragment;
	private transient WeakReference<View> currentView;
	/**
	 * Filter for ListConnector lists: models are matched by title or description substring through
	 * match, and any other item uses ListConnector's own default filter.
	 */
	public static ListConnector.Filter DEFAULT_FILTER = new ListConnector.Filter() {

		@Override
		public boolean filter(Object item, String filter) {
			if (item instanceof Model)
				return ((Model) item).match(filter);
			else
				return ListConnector.DEFAULT_FILTER.filter(item, filter);
		}
	};
	public static WeakHashMap<Activity, Boolean> callback = new WeakHashMap<Activity, Boolean>();
	public static HashMap<String, Integer> isUi = new HashMap<String, Integer>();
	/**
	 * parent receives overrideChild and childUpdate calls forwarded up a chain of models. listener
	 * is notified once by sendResult and then cleared.
	 */
	protected transient Model parent;
	protected transient Object icon;
	protected transient String tag;
	protected transient ModelListener listener;
	/**
	 * _set and _tx batch updateView(Integer...) calls: _set collects the view ids, and _tx is the
	 * single pending runnable, non-null while a flush is scheduled.
	 */
	public transient HashSet<Integer> _set = new HashSet<Integer>();
	public transient Runnable _tx;
	/**
	 * override maps view ids to fixed values that getViewsData writes after the reflective pass,
	 * so they win over values found by name. m_override is a second model bound over the same view
	 * after this one.
	 */
	private transient SparseArray<Object> override;
	public transient Model m_override;
	public transient boolean print_log;

	/**
	 * Drops the whole registry for the activity in one step, so no updateView call can reach that
	 * activity's views afterwards.
	 */
	public static void clearMemory(Activity a) {
		modelViewMap.remove(a);
		System.gc();
	}

	/**
	 * When true, triggerView runs work at once and setField writes non-TextViews synchronously
	 * instead of posting to the view's queue.
	 */
	private static boolean flickerFix = true;

	/**
	 * Walks a copy of the entries because entries are removed during the loop, and removing
	 * through a live entrySet iteration would throw ConcurrentModificationException. A view whose
	 * activity is gone or stopped makes its model drop its weak references. Any view that is not
	 * shown leaves the registry, even if its activity is still running.
	 */
	public static void clearMemory2(Activity a) {
		WeakHashMap<View, Pair<Model, Integer>> map = modelViewMap.get(a);
		if (map == null)
			return;
		ArrayList<Entry<View, Pair<Model, Integer>>> list = new ArrayList<Entry<View, Pair<Model, Integer>>>(
				map.entrySet());
		for (Entry<View, Pair<Model, Integer>> e : list) {
			if (getActivity(e.getKey()) == null
					|| !Util.isRunning(getActivity(e.getKey())))
				e.getValue().first.clearModelMemory();
			if (!e.getKey().isShown())
				map.remove(e.getKey());
		}
		System.gc();
	}

	/**
	 * Clears the fragment reference once the fragment has no view or its activity is not running.
	 * The view check goes through getCurrentView, which returns the single-mode activity's root
	 * view rather than the weak field.
	 */
	public void clearModelMemory() {
		if (getCurrentView() != null)
			if (getActivity(getCurrentView()) == null
					|| !Util.isRunning(getActivity(getCurrentView())))
				setCurrentView(null);
		if (getCurrentFragment() != null)
			if (getCurrentFragment().getView() == null
					|| !Util.isRunning(getCurrentFragment().getActivity()))
				setCurrentFragment(null);
	}

	/**
	 * Fallback used by getActivity(Context) when no Activity can be found by unwrapping a context.
	 */
	public static Activity getActivity() {
		return SingleModeActivity.getActivity();
	}

	public boolean isInitiated() {
		return !notInitiated;
	}

	/**
	 * Subclasses return field names to limit getSaveData. An empty list means every non-null field
	 * is saved.
	 */
	public List<String> savedField() {
		return new ArrayList<String>();
	}

	/**
	 * With a non-empty savedField, only the listed names are kept. A listed name whose field is
	 * null or missing is still put, with a null value. For example, savedField ["id","qty"] with
	 * only id set gives {id=…, qty=null}.
	 */
	public Map<String, Object> getSaveData() {
		Map<String, Object> map = getFieldMap(), ml = new HashMap<String, Object>();
		List<String> het = savedField();
		if (het.size() > 0) {
			for (String s : het)
				ml.put(s, map.get(s));
			map = ml;
		}
		return map;
	}

	/**
	 * Comparison ignores case and uses the default locale. An untitled model matches only an empty
	 * or null filter. Otherwise the filter must occur in the title or the description. For
	 * example, title "Coffee Latte" matches "lat", and a description "hot" matches "HO".
	 */
	public boolean match(String filter) {
		if (getTitle() == null) {
			if (filter == null || filter.length() == 0)
				return true;
			else
				return false;
		}
		if (getTitle().toString().toLowerCase(Locale.getDefault())
				.contains(filter.toLowerCase(Locale.getDefault()))
				|| (getDescription() != null && getDescription().toString()
						.toLowerCase(Locale.getDefault()).contains(
								filter.toLowerCase(Locale.getDefault()))))
			return true;
		return false;
	}

	/**
	 * Reuses the recycled row only when it was inflated from the same layout; the layout id is
	 * stored in the R.id.content tag to tell. Otherwise it inflates a new row against the parent
	 * without attaching it, so the parent's layout params apply, and sets the app font. It always
	 * finishes by binding through getData with the row position.
	 */
	public View getListView(View vi, int layout, int position, ViewGroup parent) {
		if (vi == null || !Integer.valueOf(layout).equals(vi.getTag(R.id.content))) {
			vi = ((LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, parent,
					false);
			vi.setTag(R.id.content,layout);
			if(Util.defaultFont!=null)
			Util.setAppFont(vi, Util.defaultFont);
		}
		getData(vi, position);
		return vi;
	}

	/**
	 * ArrayAdapter rows without a custom layout show the title through this method, and fall back
	 * to Object.toString when the title is null.
	 */
	public String toString() {
		CharSequence title = getTitle();
		if (title != null)
			return title.toString();
		return super.toString();
	}

	/**
	 * Flattens all activities' maps into a fresh weak map, so callers can iterate without holding
	 * the synchronized registry. If the same view appears in two activity maps, the later one
	 * overwrites the earlier.
	 */
	public Map<View, Pair<Model, Integer>> getViewMap() {
		WeakHashMap<View, Pair<Model, Integer>> set = new WeakHashMap<View, Pair<Model, Integer>>();
		for (WeakHashMap<View, Pair<Model, Integer>> wm : modelViewMap.values())
			set.putAll(wm);
		return set;
	}

	/**
	 * Identity comparison (==), so only views bound by this exact instance count, not equal
	 * models.
	 */
	public Collection<View> getViews() {
		Set<View> set = new HashSet<View>();
		for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
			if (e.getValue().first == this)
				set.add(e.getKey());
		return set;
	}

	public Collection<View> getViews(int id) {
		Set<View> set = new HashSet<View>();
		for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
			if (e.getValue().first == this) {
				View v = e.getKey().findViewById(id);
				if (v != null)
					set.add(v);
			}
		return set;
	}

	public static View getView() {
		return SingleModeActivity.getActivity().getWindow().getDecorView()
				.getRootView();
	}

	/**
	 * Returns the first match among this instance's views. WeakHashMap order is unspecified, so
	 * when several bound views contain the id, any one of them may be returned.
	 */
	public View getView(int id) {
		for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
			if (e.getValue().first == this) {
				View v = e.getKey().findViewById(id);
				if (v != null)
					return v;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id, Class<T> cls) {
		for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
			if (e.getValue().first == this) {
				View v = e.getKey().findViewById(id);
				// isInstance is false for null, so views missing the id or holding another type
				// are skipped rather than cast.
				if (cls.isInstance(v))
					return (T) v;
			}
		return null;
	}

	/**
	 * Collects the views bound to this instance on the calling thread. A persistent model also
	 * collects views bound to any model with the same id. Rebinding is then posted to the main
	 * thread, using each view's stored position. A failure on one view is swallowed, so the
	 * remaining views still refresh.
	 */
	public void updateView() {
		try {
			final ArrayList<Pair<View, Integer>> list = new ArrayList<Pair<View, Integer>>();
			for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
				if (e.getValue().first == this
						|| (isPersistance() && getId().equals(
								e.getValue().first.getId())))
					list.add(new Pair<View, Integer>(e.getKey(), e.getValue().second));
			Util.mainThread.post(new Runnable() {

				@Override
				public void run() {
					for (Pair<View, Integer> e : list) {
						try {
							getData(e.first, e.second);
						} catch (Exception ex) {
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reflection cache filled by getField. The key is the fully qualified class name, "|" and the
	 * view id, for example "a.b.Item|2131230900". The value is the ordered wrapper list for that
	 * view. Because the key uses the view id and not the view's name, every instance of a class
	 * shares one list per id.
	 */
	public static HashMap<String, List<MethodInterface<Object, Model>>> methods = new HashMap<String, List<MethodInterface<Object, Model>>>();

	/**
	 * Reruns only the cached wrappers for this view and writes their result back. Nothing happens
	 * until getField has built a cache entry for this class and view id.
	 */
	public void updateView(final View v, final Object i) {
		final List<MethodInterface<Object, Model>> methods = Model.methods
				.get(getClass().getName() + "|" + v.getId());
		if (methods != null)
			v.post(new Runnable() {
				
				@Override
				public void run() {
					Object o = invoke(methods, v, v.getRootView());
					if (o != null)
						Model.this
								.setField(v, v.getId(),o);
				}
			});
	}

	/**
	 * Turns the flag on immediately and schedules a timer task that sets it on again after 1000
	 * ms.
	 */
	public static void flickerFix() {
		flickerFix = true;
		Util.timer.schedule(new TimerTask() {

			@Override
			public void run() {
				flickerFix = true;
			}
		}, 1000);
	}

	/**
	 * With trigger off, or while flickerFix is on, the work runs at once. Otherwise it is parked
	 * in a per-view LinkedHashMap kept in the R.id.trigger tag and keyed by model class, so a
	 * newer call from the same class replaces its pending runnable. Each call posts a flush that
	 * runs every parked runnable in insertion order and clears the tag; later flushes find no map
	 * and do nothing.
	 */
	@SuppressWarnings("unchecked")
	public void triggerView(final View v, final Runnable r, boolean trigger) {
		if (!trigger || flickerFix) {
			r.run();
			return;
		}
		Map<Class<?>, Runnable> map = null;
		if (v.getTag(R.id.trigger) instanceof Map)
			map = (Map<Class<?>, Runnable>) v.getTag(R.id.trigger);
		if (map == null) {
			map = new LinkedHashMap<Class<?>, Runnable>();
			v.setTag(R.id.trigger, map);
		}
		synchronized (map) {
			map.put(getClass(), r);
		}
		v.post(new Runnable() {

			@Override
			public void run() {

				if (v.getTag(R.id.trigger) instanceof Map) {
					Map<Class<?>, Runnable> map = (Map<Class<?>, Runnable>) v
							.getTag(R.id.trigger);
					synchronized (map) {
						for (Runnable r : map.values()) {
							r.run();
						}
						v.setTag(R.id.trigger, null);
					}
				}
			}
		});
	}

	/**
	 * Coalesces refreshes: the ids go into _set, and only the first call in a window schedules
	 * _tx, 33 ms later on the main thread. For example, updateView(a) and then updateView(b) 10 ms
	 * later produce one updateView(false, a, b). The runnable snapshots and empties the set and
	 * clears _tx before refreshing, so a call made during the refresh starts a new window.
	 */
	public void updateView(final Integer... list) {
		_set.addAll(Arrays.asList(list));
		if (_tx == null) {
			_tx = new Runnable() {

				@Override
				public void run() {
					Integer[] store = _set.toArray(new Integer[0]);
					_set.clear();
					_tx = null;
					updateView(false, store);
				}
			};
			Util.mainThread.postDelayed(_tx, 33);
		}
	}

	/**
	 * Writes a given value into the view with this id inside every registered view, bypassing
	 * getField. The view collection follows the same rules as updateView().
	 */
	public void updateView(final int i, final Object field) {
		try {
			final ArrayList<Pair<View, Integer>> list = new ArrayList<Pair<View, Integer>>();
			for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
				if (e.getValue().first == this
						|| (isPersistance() && getId().equals(
								e.getValue().first.getId())))
					list.add(new Pair<View, Integer>(e.getKey(), e.getValue().second));
			Util.mainThread.post(new Runnable() {

				@Override
				public void run() {
					for (Pair<View, Integer> e : list) {
						View v = e.first.findViewById(i);
						if (v != null)
							Model.setView(v, i, field, Model.this);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public static Activity getActivity(View v) {
		return getActivity(v.getContext());
	}

	/**
	 * An Activity is itself a ContextWrapper, so it must be tested before the wrapper branch
	 * unwraps it. Wrappers are unwrapped recursively until an Activity is found. A context that is
	 * none of these, such as the base context under an Application, ends in the single-mode
	 * activity fallback.
	 */
	public static Activity getActivity(Context context) {
		final boolean isActivity = context instanceof Activity;
		if (isActivity)
			return (Activity) context;
		if (context instanceof ContextWrapper)
			return getActivity(((ContextWrapper) context).getBaseContext());
		if (context instanceof ContextThemeWrapper)
			return getActivity(((ContextThemeWrapper) context).getBaseContext());
		if (isActivity)
			return (Activity) context;
		if (context instanceof Application)
			return null;
		return getActivity();
	}

	/**
	 * For each registered view and each id, finds the sub-view and rebinds it with getViewsData,
	 * using the sub-view as the root. Only names inside that sub-view are resolved. With clear
	 * set, the model_content and methods tags are reset first; the cached name map in R.id.views
	 * is kept.
	 */
	public void updateView(final boolean clear, final Integer... list) {
		try {
			final ArrayList<Pair<View, Integer>> l = new ArrayList<Pair<View, Integer>>();
			for (Entry<View, Pair<Model, Integer>> e : getViewMap().entrySet())
				if (e.getValue().first == this
						|| (isPersistance() && getId().equals(
								e.getValue().first.getId())))
					l.add(new Pair<View, Integer>(e.getKey(), e.getValue().second));
			log("Model:Update", getTitle() + ":" + l);

			Util.mainThread.post(new Runnable() {

				@Override
				public void run() {
					for (Pair<View, Integer> e : l) {
						for (int i : list) {
							View v = e.first.findViewById(i);
							if (v != null) {
								if (clear) {
									clearData(v);
								}
								getViewsData(v, e.second);
							}
						}
					}
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Resets the per-view tags on the view and on every descendant returned by Util.getAllView.
	 * isFirst reads R.id.model_content and treats a view without it as fresh.
	 */
	public void clearData(View v) {
		v.setTag(R.id.model_content, null);
		v.setTag(R.id.methods, null);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			List<View> list = Util.getAllView(vg);
			for (int i = 0; i < list.size(); i++) {
				View v0 = list.get(i);
				v0.setTag(R.id.model_content, null);
				v0.setTag(R.id.methods, null);
			}
		}
	}

	public boolean validate(Context context, HashMap<String, Object> f,
			List<Pair<String, String>> list) {
		return validate(context, f, list, null, null);
	}

	/**
	 * Each pair is a field key and its display label. A key whose value is null is skipped, so
	 * only present but empty values fail. Length and pattern rules apply only to String values,
	 * and String.matches must match the whole string. The first failing key shows a toast and
	 * returns false.
	 */
	public boolean validate(Context context, HashMap<String, Object> hf,
			List<Pair<String, String>> pair, Map<String, String> pattern,
			Map<String, Integer> length) {
		for (Pair<String, String> key : pair) {
			Object value = hf.get(key.first);
			if (value == null)
				continue;
			if (value.toString().length() == 0) {
				Util.toast(context, key.second + " "
						+ Ut.s(R.string.tbk));
				return false;
			}
			if (length != null && value instanceof String) {
				if (length.containsKey(key.first)
						&& value.toString().length() < length.get(key.first)) {
					Util.toast(context, key.second + " minimal "
							+ String.valueOf(length.get(key.first)) + " karakter");
					return false;
				}
			}
			if (pattern != null && value instanceof String)
				if (pattern.containsKey(key.first)
						&& !value.toString().matches(pattern.get(key.first))) {
					Util.toast(context, "Input " + key.second + " tidak valid");
					return false;
				}
		}
		return true;
	}

	/**
	 * exception, minimal and pattern are iterated directly, so none of them may be null. The
	 * checks run in three passes: emptiness for the exception keys, then minimum lengths, then
	 * regex patterns. Labels for the toasts come from map, and absent values are skipped in every
	 * pass.
	 */
	public boolean validate(Context context, HashMap<String, Object> hf,
			Map<String, String> map, String[] exception,
			Map<String, String> pattern, Map<String, Integer> minimal) {
		for (String key : exception) {
			Object value = hf.get(key);
			if (value == null)
				continue;
			if (value.toString().length() == 0) {
				Util.toast(context, map.get(key) + " "
						+ Ut.s(R.string.tbk));
				return false;
			}
		}
		for (Entry<String, Integer> key : minimal.entrySet()) {
			Object value = hf.get(key.getKey());
			if (value == null)
				continue;
			if (value.toString().length() < key.getValue()) {
				Util.toast(context, map.get(key.getKey()) + " minimal "
						+ key.getValue() + " karakter");
				return false;
			}
		}
		for (Entry<String, String> key : pattern.entrySet()) {
			Object value = hf.get(key.getKey());
			if (value == null)
				continue;
			if (!value.toString().matches(key.getValue())) {
				Util.toast(context, "Input " + map.get(key.getKey())
						+ " tidak valid");
				return false;
			}
		}
		return true;
	}

	/**
	 * Every key in keySet must have a non-null value. After that, any null value left anywhere in
	 * hf fails as well. validate(context, map) uses this model's non-null field names as the
	 * required keys: with name set and price null, only "name" is required.
	 */
	public boolean validate(Context context, HashMap<String, Object> hf,
			Collection<String> keySet) {
		for (String key : keySet)
			if (hf.get(key) == null) {
				Util.toast(context, key + " "
						+ Ut.s(R.string.tbk));
				return false;
			}
		for (Entry<String, Object> k : hf.entrySet())
			if (k.getValue() == null) {
				Util.toast(context, "Kesalahan pada " + k.getKey());
				return false;
			}
		return true;
	}

	public boolean validate(Context context, HashMap<String, Object> map) {
		return validate(context, map, getFieldMap().keySet());
	}

	/**
	 * getField attaches click methods by view name, so a view named "finish" gets this handler. It
	 * closes the first thing that is open: a dialog fragment, then a plain dialog, and otherwise
	 * the view's activity.
	 */
	public void clickfinish(View v) {
		if (getCurrentFragment() != null
				&& getCurrentFragment().getDialog() != null)
			getCurrentFragment().dismiss();
		else if (getCurrentDialog() != null)
			getCurrentDialog().dismiss();
		else if (v != null) {
			Activity a = getActivity(v);
			if (a != null)
				a.finish();
		}
	}

	/**
	 * Same order as clickfinish, but it never finishes the activity, and errors from dismissing
	 * are swallowed.
	 */
	public void closeDialog(View v) {
		try {
			if (getCurrentFragment() != null
					&& getCurrentFragment().getDialog() != null)
				getCurrentFragment().dismiss();
			else if (getCurrentDialog() != null)
				getCurrentDialog().dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the single-mode activity's root view; the weak reference set by setCurrentView is
	 * not read here.
	 */
	public View getCurrentView() {
		return getView();
	}

	public void setCurrentView(View currentView) {
		this.currentView = currentView == null ? null
				: new WeakReference<View>(currentView);
	}

	public ModelFragment getCurrentFragment() {
		return currentFragment == null ? null : currentFragment.get();
	}

	public void setCurrentFragment(ModelFragment currentFragment) {
		this.currentFragment = currentFragment == null ? null
				: new WeakReference<ModelFragment>(currentFragment);
	}

	public Dialog getCurrentDialog() {
		return currentDialog;
	}

	/**
	 * Replaces any dismiss listener already on d, and d must not be null. The activity is captured
	 * now, while the dialog's context is still valid. On dismiss, the keyboard is closed for the
	 * focused view and again for the activity 100 ms later, after focus has moved, and
	 * onFinish(activity, 0) is called. The reference is then cleared, even if those steps throw.
	 */
	public void setCurrentDialog(final Dialog d) {
		final Activity a = getActivity(d.getContext());
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					Ut.closeKeyboard(d.getCurrentFocus());
					Ut.mainThread.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Ut.closeKeyboard(a);
						}
					}, 100);
					onFinish(a, 0);
				} catch (Exception e) {
				}
				currentDialog = null;
			}
		});
		this.currentDialog = d;
	}

	/**
	 * Values are written after the reflective pass in getViewsData, so they replace anything bound
	 * by name for the same id. Returns this for chaining.
	 */
	public Model setOverride(int id, Object obj) {
		if (override == null)
			override = new SparseArray<Object>();
		override.put(id, obj);
		return this;
	}

	/**
	 * Registers the view before binding it, which lets later updateView calls find it. A position
	 * of -1 marks a top-level view rather than a list row.
	 */
	public boolean getData(View vi, int position) {
		getSimple(vi, position);
		return getViewsData(vi, position);
	}

	/**
	 * A view named "text1" resolves through getField to this getter. An empty title returns false,
	 * which setView turns into an INVISIBLE view instead of empty text; gettext2 and geticon do
	 * the same for the description and the icon.
	 */
	public Object gettext1() {
		CharSequence s = getTitle();
		return isEmpty(s) ? false : s;
	}

	public Object gettext2() {
		String s = getDescription();
		return isEmpty(s) ? false : s;
	}

	public Object geticon() {
		Object icon = getIcon();
		return isEmpty(icon) ? false : icon;
	}

	/**
	 * Only CharSequence and Collection have an emptiness rule here. Arrays and all other objects
	 * passed as Object count as non-empty, and the string "null" in any case counts as empty.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		if (o instanceof CharSequence)
			return isEmpty((CharSequence) o);
		if (o instanceof Collection)
			return isEmpty((Collection) o);
		return false;
	}

	/**
	 * Only a top-level bind (negative position) records the current view. Every bind is registered
	 * in the registry.
	 */
	public void getSimple(View vi, int position) {
		if (position < 0)
			setCurrentView(vi);
		addView(vi, position);
	}

	/**
	 * Reached by name: a view named "spannable" gets this method through getField. It makes a
	 * collapsible section from the head, body and indicator children. Clicking the head animates
	 * the body open or closed, and the indicator image tracks the body's state. Nothing is wired
	 * unless both head and body exist.
	 */
	public void spannable(View vi) {
		final View head = vi.findViewById(R.id.head);
		final View body = vi.findViewById(R.id.body);
		final View indicator = vi.findViewById(R.id.indicator);
		if (head != null && body != null) {
			if (indicator != null && indicator instanceof ImageView)
				((ImageView) indicator)
						.setImageResource(body.getVisibility() == View.VISIBLE ? R.drawable.ic_indicator_show
								: R.drawable.ic_indicator_hide);
			head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (body.getVisibility() == View.VISIBLE) {
						Util.toogleAnimation(body, false);
						if (indicator != null && indicator instanceof ImageView)
							((ImageView) indicator)
									.setImageResource(R.drawable.ic_indicator_hide);
					} else {
						Util.toogleAnimation(body, true);
						if (indicator != null && indicator instanceof ImageView)
							((ImageView) indicator)
									.setImageResource(R.drawable.ic_indicator_show);
					}
				}
			});
		}
	}

	public void setOverride(Model m_override) {
		this.m_override = m_override;
	}

	/**
	 * The name-to-views map is built once by Util.getViewsID and cached in the R.id.views tag, so
	 * children added later are not discovered. A null from getField means nothing to write, for
	 * example when only a click handler or field setter ran. m_override binds next and the id
	 * overrides last, so the overrides take precedence.
	 */
	@SuppressWarnings("unchecked")
	public boolean getViewsData(View view, int position) {
		HashMap<String, List<View>> map = (HashMap<String, List<View>>) view
				.getTag(R.id.views);
		if (map == null) {
			map = Util.getViewsID(view);
			view.setTag(R.id.views, map);
		}
		for (Entry<String, List<View>> e : map.entrySet()) {
			for (View vi : e.getValue()) {
				String k = e.getKey();
				Ut.bench("" + getClass().getSimpleName() + ":" + k);
				Object item = getField(k, vi, view);
				if (item != null)
					setField(vi, vi.getId(), item);
				Ut.bench("" + getClass().getSimpleName() + ":" + k);
			}
		}
		if (m_override != null)
			m_override.getViewsData(view, position);
		if (override != null)
			for (int i = 0; i < override.size(); i++) {
				setField(view, override.keyAt(i), override.valueAt(i));
			}
		return false;
	}

	/**
	 * Same pass, but each write goes through triggerView, and override writes are posted to the
	 * view's queue. Both therefore land after the other work already queued on the view.
	 */
	@SuppressWarnings("unchecked")
	public boolean getViewsData(final View view, final int position,
			boolean trigger) {
		HashMap<String, List<View>> map = (HashMap<String, List<View>>) view
				.getTag(R.id.views);
		if (map == null) {
			map = Util.getViewsID(view);
			view.setTag(R.id.views, map);
		}
		for (final Entry<String, List<View>> e : map.entrySet())
			for (final View vi : e.getValue()) {
				triggerView(vi, new Runnable() {

					@Override
					public void run() {
						String k = e.getKey();
						Ut.bench("" + getClass().getSimpleName() + ":" + k);
						Object item = getField(k, vi, view);
						if (item != null) {
							setField(vi, vi.getId(), item);
							Ut.bench("" + getClass().getSimpleName() + ":" + k);
						}
					}
				}, trigger);
			}
		if (m_override != null)
			m_override.getViewsData(view, position);
		if (override != null)
			for (int i = 0; i < override.size(); i++) {
				final int a = i;
				view.post(new Runnable() {

					@Override
					public void run() {
						setField(view, override.keyAt(a), override.valueAt(a));
					}
				});
			}
		return false;
	}

	public void handleTag(View view, final String tag) {
		Log.w("TAGS:", "" + tag);
		if (tag.startsWith("#")) {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTextColor(Util.getColorSelector(tv
						.getTextColors(), Color.parseColor(tag)));
			}else
			Util.setItemSelector(view, Color.parseColor(tag));
		} else if (tag.startsWith("b#")) {
			Util.setItemSelector(view, Color.parseColor(tag.substring(1)));
		} else if (!isEmpty(tag))
			try {
				URI uri = URI.create(tag);
				if (uri.isAbsolute()) {
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Util.openLink(v.getContext(), tag);
						}
					});
				}
			} catch (Exception e) {
				// not a valid URI
			}
	}

	/**
	 * getMethod finds only public methods, including inherited ones, and throws rather than
	 * returning null when none exists, so a missing method ends in the catch and returns null. The
	 * listener refreshes all of this model's views when the method returns Boolean.TRUE.
	 */
	protected View.OnClickListener getOnClick(View v, String key) {
		try {
			final Method m = getClass().getMethod("click" + key, View.class);
			if (m != null)
				return new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							m.setAccessible(true);
							Object o = m.invoke(Model.this, v);
							if (o != null && o instanceof Boolean && (Boolean) o)
								updateView();
						} catch (Exception e) {
						}
					}
				};
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The submit button is the view's tag resource when it resolves to a positive id, else
	 * R.id.send.
	 */
	public void form(View vi) {
		int i = getResFromTag(vi);
		form(vi, i <= 0 ? R.id.send : i);
	}

	public void form(View vi, String... skip) {
		int i = getResFromTag(vi);
		form(vi, i <= 0 ? R.id.send : i, skip);
	}

	/**
	 * Clicking the submit view collects the visible values with getItem and runs the overridable
	 * validate, which skips the listed names. Only if that passes is send called with the same
	 * map. Nothing is wired when the button id is not inside vi.
	 */
	public void form(final View vi, final int id, final String... skip) {
		final View temp = vi.findViewById(id);
		Log.w("FORM:", vi + ":" + temp);
		if (temp != null) {
			Ut.setBack(temp);
			temp.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Ut.spring(view);
					Log.w("FORM:", "onClick");
					HashMap<String, Object> map = getItem(vi);
					Log.w("FORM:", "" + map);
					if (validate(vi, map, Arrays.asList(skip))) {
						send(vi, temp, map);
					}
				}
			});
		}
	}

	protected void send(View view, View temp, HashMap<String, Object> item) {
	}

	// Overrideable
	protected boolean validate(View view, HashMap<String, Object> item,
			List<String> skip) {
		return validateNotEmpty(item, skip);
	}

	/**
	 * A value fails when its trimmed toString is empty and its key is not in skip. Boolean false
	 * ("false") and lists from repeated names ("[…]") never count as empty. getItem never stores
	 * null values, so every value here has a toString.
	 */
	public static boolean validateNotEmpty(final HashMap<String, Object> item,
			List<String> skip) {
		for (Entry<String, Object> key : item.entrySet()) {
			if (key.getValue().toString().trim().length() == 0
					&& !skip.contains(key.getKey())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Upper-cases the first character and turns underscores into spaces: "first_name" becomes
	 * "First name". The key must be non-empty, since substring(0, 1) needs one character.
	 */
	public static String toReadable(String key) {
		return (key.substring(0, 1).toUpperCase(Locale.US) + key.substring(1))
				.replace("_", " ");
	}

	protected String getMsg(String key) {
		return toReadable(key) + " "
				+ Ut.s(R.string.tbk);
	}

	/**
	 * Iterates a copy of the keys while writing trimmed Strings back into the map. The emptiness
	 * test uses the untrimmed text, and the first empty value stops with a toast built by getMsg.
	 */
	public boolean validateNotEmpty2(HashMap<String, Object> item) {
		for (String key : new ArrayList<String>(item.keySet())) {
			Object o = item.get(key);
			if (o.toString().length() == 0) {
				Util.toast(MainApplication.baseContext, getMsg(key));
				return false;
			} else if (o instanceof String)
				item.put(key, ((String) o).trim());
		}
		return true;
	}

	/**
	 * Posted to the main thread. Only EditText children found by name are blanked; spinners,
	 * checkboxes and R.id.item tags are left as they are.
	 */
	public static void clearForm(final View v) {
		Util.mainThread.post(new Runnable() {

			@Override
			public void run() {
				for (Entry<String, List<View>> e : Util.getViewsID(v)
						.entrySet())
					for (View vi : e.getValue()) {
						if (vi instanceof EditText)
							((EditText) vi).setText("");
					}
			}
		});
	}

	/**
	 * A view bound again replaces its pair, so each view belongs to the last model that bound it.
	 * A view without an activity is stored under a null key, which WeakHashMap accepts.
	 */
	protected void addView(final View v, final int position) {
		Activity a = getActivity(v);
		WeakHashMap<View, Pair<Model, Integer>> list = modelViewMap.get(a);
		if (list == null) {
			list = new WeakHashMap<View, Pair<Model, Integer>>();
			modelViewMap.put(a, list);
		}
		list.put(v, new Pair<Model, Integer>(this, position));
	}

	public String getTag(int index) {
		return getTag();
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Only replays the cache entry for this view id. Unlike getField, it builds nothing, so a view
	 * never bound by this class is left alone.
	 */
	public void updateView(final View vi) {
		final List<MethodInterface<Object, Model>> methods = Model.methods
				.get(getClass().getName() + "|" + vi.getId());
		if (methods != null)
			vi.post(new Runnable() {
				
				@Override
				public void run() {
					Object o = invoke(methods, vi, vi.getRootView());
					if (o != null)
						Model.this.setField(vi, vi.getId(), o);
				}
			});
	}

	public void updateView(View view, int id) {
		View vi = view.findViewById(id);
		if (vi != null)
			updateView(vi);
	}

	/**
	 * Resolves the value for a view named key. A cached list for this class and view id is
	 * replayed directly. Otherwise the list is built in a fixed order from public members only:
	 * key(View), key(View, View), a public field named key, "click"+key(View), then a getter. The
	 * value returned is the one from the last value-producing wrapper in the list.
	 */
	private Object getField(String key, final View vi,View root) {
		Class<?> cls = getClass();
		List<MethodInterface<Object, Model>> methods = Model.methods.get(cls
				.getName() + "|" + vi.getId());
		if (methods != null)
			return invoke(methods, vi, root);
		methods = new ArrayList<MethodInterface<Object, Model>>();
		Field f = null;
		try {
			// A one-argument method receives the view. For example, back(View), loading(View) or
			// filters(View) are run for views of those names.
			methods.add(new MethodWrapper(cls.getMethod(key, View.class), vi));
		} catch (Exception e) {
		}
		try {
			// A two-argument method receives the view and the root being bound.
			methods.add(new MethodWrapper(cls.getMethod(key, View.class,
					View.class), vi, root));
		} catch (Exception e) {
		}
		try {
			// A field whose type does not fit the view is remembered in f and only read at the
			// end, when no getter exists.
			Field field = cls.getField(key);
			try {
				// a public field of the view's type receives the view itself
				if (field != null && field.getType().isInstance(vi))
					methods.add(new SetFieldWrapper(field, vi));
				else
					f = field;
			} catch (Exception e) {
				f = field;
			}
		} catch (Exception e) {
		}
		try {
			// A view named for a click method gets a listener. For example, clickshare makes a
			// view named "share" start the share chooser.
			methods.add(new OnClickWrapper(cls
					.getMethod("click" + key, View.class), vi));
		} catch (Exception e) {
		}
		try {
			// When a no-argument getter such as gettitle() exists, the list is invoked and
			// returned without being stored in the cache, so it is rebuilt by reflection on each
			// bind.
			methods.add(new MethodWrapper(cls.getMethod("get" + key))
					.hasReturn(true));
			return invoke(methods, vi, root);
		} catch (Exception e1) {
			try {
				// The getter may take the view instead. If neither getter form exists, the
				// remembered field is read as the value; for example, a public String price field
				// fills a TextView named "price".
				methods.add(new MethodWrapper(cls.getMethod("get" + key, View.class),
						vi).hasReturn(true));
			} catch (Exception e2) {
				if (f != null) {
					try {
						methods.add(new FieldWrapper(f));
					} catch (Exception e) {
					}
				}
			}
			// Stored even when empty, so later binds of this class and id skip reflection
			// entirely.
			Model.methods.put(cls.getName() + "|" + vi.getId(), methods);
			return invoke(methods, vi, root);
		}
	}

	/**
	 * Arguments are swapped in just for the call: the array length set at construction picks (v)
	 * or (v, root), and the array is reset to nulls afterwards so the shared cached wrapper keeps
	 * no view. Click and field-setter wrappers get their view the same way. These wrappers are
	 * shared through the static cache, so calls must not interleave, which binding on the main
	 * thread keeps. Each method or field wrapper overwrites o, so the last one wins.
	 */
	public Object invoke(List<MethodInterface<Object, Model>> methods, View v,View root) {
		Object o = null;
		for (MethodInterface<Object, Model> m : methods) {
			if (m instanceof MethodWrapper) {
				MethodWrapper mw = (MethodWrapper) m;
				if (mw.item.length == 1)
					mw.item = new Object[] { v };
				else if (mw.item.length == 2)
					mw.item = new Object[] { v,root };
				o = mw.invoke(this);
				mw.item = new Object[mw.item.length];
			} else if (m instanceof OnClickWrapper) {
				OnClickWrapper mw = (OnClickWrapper) m;
				mw.view = v;
				mw.invoke(this);
				mw.view = null;
			} else if (m instanceof FieldWrapper) {
				o = ((FieldWrapper) m).invoke(this);
			} else if (m instanceof SetFieldWrapper) {
				SetFieldWrapper fw = (SetFieldWrapper) m;
				fw.item = v;
				fw.invoke(this);
				fw.item = null;
			}
		}
		return o;
	}

	/**
	 * Wraps a reflected method. Only the number of constructor arguments is kept, as a null array
	 * of that length that sets the arity; the values themselves are supplied by invoke on each
	 * call.
	 */
	public static class MethodWrapper implements MethodInterface<Object, Model> {

		Method method;
		Object[] item;
		boolean hasReturn = true;

		public MethodWrapper(Method method, Object... item) {
			super();
			this.method = method;
			this.item = new Object[item.length];
			method.setAccessible(true);
		}

		/**
		 * A failing method is logged and yields null, so getViewsData writes nothing and the view
		 * keeps its previous state.
		 */
		@Override
		public Object invoke(Model instance) {
			instance.log("Invoke:Method", this + ":" + Arrays.asList(item));
			Object[] item = this.item;
			try {
				return method.invoke(instance, item);
			} catch (Exception e) {
				Log.w("ERR:" + method.getName(),
						Log.getStackTraceString(e));
				instance.log("Invoke:1:", this+":"
						+ Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		public String toString() {
			return method.getName() + "(" + Arrays.asList(method.getParameterTypes()) + ")";
		}

		public MethodInterface<Object, Model> hasReturn(boolean hasReturn) {
			this.hasReturn = hasReturn;
			return this;
		}
	}

	/**
	 * Reads a field's value as the view's value, after making it accessible.
	 */
	public static class FieldWrapper implements MethodInterface<Object, Model> {

		Field field;

		public FieldWrapper(Field field) {
			super();
			this.field = field;
			field.setAccessible(true);
		}

		@Override
		public Object invoke(Model instance) {
			instance.log("Invoke:Field", this + "");
			try {
				return field.get(instance);
			} catch (Exception e) {
				Log.w("ERR:" + field,
						Log.getStackTraceString(e));
				instance.log("Invoke:Failed:",
						Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		public String toString() {
			return field.getName();
		}
	}

	/**
	 * Assigns the bound view into a public field of the model, giving subclasses a handle to it.
	 * invoke fills item just for the call.
	 */
	public static class SetFieldWrapper implements MethodInterface<Object, Model> {

		Object item;
		Field field;

		public SetFieldWrapper(Field field, Object item) {
			super();
			this.field = field;
			field.setAccessible(true);
		}

		@Override
		public Object invoke(Model instance) {
			instance.log("Invoke:Field", this + "");
			try {
				field.set(instance, item);
			} catch (Exception e) {
				Log.w("ERR:" + field,
						Log.getStackTraceString(e));
				instance.log("Invoke:0:",
						Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		public String toString() {
			return field.getName() + ":" + item;
		}
	}

	/**
	 * Wraps a "click"+name method. Each invoke replaces the view's click listener with one that
	 * captures the current model, so a view rebound by another model calls that model. A
	 * Boolean.TRUE return reruns the cached wrappers for the clicked view.
	 */
	public static class OnClickWrapper implements MethodInterface<Object, Model> {

		Method method;
		View view;

		public OnClickWrapper(Method method, View view) {
			super();
			this.method = method;
			method.setAccessible(true);
		}

		@Override
		public String toString() {
			return method.getName() + "(" + Arrays.asList(method.getParameterTypes()) + ")";
		}

		public Object invoke(final Model o) {
			Util.setBack(view);
			try {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Ut.spring(v);
							Object r = method.invoke(o, v);
							if (r != null && r instanceof Boolean && (Boolean) r)
								o.updateView(v);
						} catch (Exception e) {
							Log.w("ERR:" + method.getName(),
									Log.getStackTraceString(e));
							o.log("Invoke:2:",
									Log.getStackTraceString(e));
						}
					}
				});
			} catch (Exception e) {
				Log.w("ERR:" + method.getName(),
						Log.getStackTraceString(e));
			}
			return null;
		}
	}

	/**
	 * Collects non-null values of the instance fields of this class and its superclasses, by name.
	 * A field that cannot be read is left out. getSaveData, merge and validate all build on this
	 * map.
	 */
	public Map<String, Object> getFieldMap() {
		final List<Field> fields = getFields(getClass());
		Map<String, Object> data = new HashMap<String, Object>();
		for (Field f : fields) {
			try {
				if (f.get(this) != null)
					data.put(f.getName(), f.get(this));
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Keeps only the non-null fields whose names are given: asMap("id", "name") gives at most
	 * those two entries.
	 */
	public Map<String, Object> asMap(String... keys) {
		List<String> skip = Arrays.asList(keys);
		final List<Field> fields = getFields(getClass());
		Map<String, Object> data = new HashMap<String, Object>();
		for (Field f : fields) {
			try {
				if (skip.contains(f.getName()) && f.get(this) != null)
					data.put(f.getName(), f.get(this));
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * TextViews are written synchronously. Other views are posted to their own queue unless
	 * flickerFix is on.
	 */
	public void setField(final View view, final int id, final Object o) {
		if (flickerFix || view instanceof TextView)
			setView(view, id, o, this);
		else
			view.post(new Runnable() {

				@Override
				public void run() {
					setView(view, id, o, Model.this);
				}
			});
	}

	/**
	 * Compares lists by identity: an empty list installs the empty-page adapter, a different list
	 * instance gets a new adapter, and the same instance only notifies. The nearest PageIndicator
	 * is then attached to the pager, and any listener stored in the pager's R.id.listener tag is
	 * set on the indicator again.
	 */
	@SuppressWarnings("unchecked")
	protected void setPager(ViewPager pager, List list) {
		if (list.isEmpty()) {
			pager.setTag(R.id.list, null);
			setDefault(pager);
		} else if (pager.getTag(R.id.list) != list) {
			pager.setTag(R.id.list, list);
			setAdapter(pager, list);
			setPagerLimit(pager, list);
		} else {
			pager.getAdapter().notifyDataSetChanged();
			setPagerLimit(pager, list);
		}
		View indicator = Ut.findNearest(pager.getParent(),
				PageIndicator.class);
		if (indicator != null && indicator instanceof PageIndicator) {
			((PageIndicator) indicator).setViewPager(pager);
			if (pager.getTag(R.id.listener) != null)
				((PageIndicator) indicator)
						.setOnPageChangeListener((OnPageChangeListener) pager
								.getTag(R.id.listener));
		}
	}

	/**
	 * Keeps 3 pages on each side of the current one alive.
	 */
	protected void setPagerLimit(ViewPager pager, List list) {
		pager.setOffscreenPageLimit(3);
	}

	/**
	 * Only lists of models get an adapter here. Page layouts come from the pager's tag when it
	 * resolves, and ViewAdapter sends each page through overrideChild.
	 */
	@SuppressWarnings("unchecked")
	protected void setAdapter(ViewPager pager, List list) {
		pager.setVisibility(View.VISIBLE);
		if (list.get(0) instanceof Model) {
			int i = getResFromTag(pager);
			ViewAdapter wrapper = new ViewAdapter(this, pager, list);
			LayoutPagerAdapter adap = i > 0 ? new LayoutPagerAdapter(i, list)
					: new LayoutPagerAdapter(list);
			adap.setVC(wrapper);
			pager.setAdapter(adap);
		}
	}

	public int getResFromTag(final View vi) {
		Log.w("RESOURCE:", "T:" + vi.getTag());
		if (vi.getTag() == null)
			return 0;
		try {
			int i = vi.getTag() instanceof Integer ? ((Integer) vi.getTag())
					: App.baseContext.getResources().getIdentifier(
							vi.getTag().toString().substring(1), null,
							App.baseContext.getPackageName());
			return i;
		} catch (Exception e) {
			Log.w("RESOURCE:", Log.getStackTraceString(e));
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	protected void setDefault(ViewPager pager) {
		EmptyPagerAdapter adapter = new EmptyPagerAdapter(getEmptyLayout(pager));
		pager.setAdapter(adapter);
	}

	/**
	 * The adapter is removed before a header or footer is added, as ListView requires on older
	 * platforms. When one already exists, the first (or last) child is rebound instead. Nothing
	 * runs unless getHeader or getFooter returns a positive id.
	 */
	public void setHeaderFooter(ListView vi) {
		try {
			if (getHeader(vi) > 0) {
				vi.setAdapter(null);
				if(vi.getHeaderViewsCount()<=0)
				addHeader(vi, vi.getParent());
				else if(vi.getChildAt(0)!=null)
					setHeader(vi.getChildAt(0));
			}
			if (getFooter(vi) > 0) {
				vi.setAdapter(null);
				if(vi.getFooterViewsCount()<=0)
				addFooter(vi, vi.getParent());
				else if(vi.getChildAt(vi.getChildCount()-1)!=null)
				setFooter(vi.getChildAt(vi.getChildCount()-1));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Headers and footers are bound as top-level views of this model (position -1).
	 */
	protected void setFooter(View findViewById) {
		getData(findViewById, -1);
	}

	protected void setHeader(View findViewById) {
		getData(findViewById, -1);
	}

	/**
	 * Takes the view with the footer id from the ListView's parent, detaches it, gives it ListView
	 * layout params and adds it as the footer before binding. The header version mirrors this.
	 */
	protected void addFooter(ListView vi, ViewParent vp) {
		View v = ((ViewGroup) vp).findViewById(getFooter(vi));
		if (v != null) {
			((ViewGroup) v.getParent()).removeView(v);
			v.setLayoutParams(Util.generateLayoutParams(vi));
			vi.addFooterView(v);
			setFooter(v);
			vi.setAdapter(null);
		}
	}

	protected void addHeader(ListView vi, ViewParent vp) {
		View v = ((ViewGroup) vp).findViewById(getHeader(vi));
		if (v != null) {
			((ViewGroup) v.getParent()).removeView(v);
			v.setLayoutParams(Util.generateLayoutParams(vi));
			vi.addHeaderView(v);
			setHeader(v);
			vi.setAdapter(null);
		}
	}

	/**
	 * Creates the empty view once, when the list has neither an empty view nor an adapter. An
	 * empty list gets the empty adapter, except on a Spinner, which still gets a normal adapter. A
	 * new list instance gets a new adapter. For the same instance, the existing ArrayAdapter's
	 * internal list is refilled in place through its private mObjects field. When both lists are
	 * ListConnectors, later changes to the source are also copied into the adapter's list. If that
	 * reflection fails, clear and addAll are used instead.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ArrayAdapter setList(AdapterView vi, List list) {
		vi.setEnabled(true);
		if (vi.getEmptyView() == null && vi.getAdapter() == null)
			vi.setEmptyView(getEmptyList(vi));
		ArrayAdapter adapter = null;
		if (list.isEmpty() && !(vi instanceof Spinner)) {
			vi.setTag(R.id.list, null);
			setDefault(vi, list);
		} else if (vi.getTag(R.id.list) != list) {
			adapter = getAdapter(vi, list);
			if (adapter != null)
				vi.setAdapter(adapter);
		} else {
			Adapter a = vi.getAdapter();
			if (a instanceof WrapperListAdapter)
				a = ((WrapperListAdapter) a).getWrappedAdapter();
			if (a instanceof ArrayAdapter) {
				adapter = (ArrayAdapter) a;
				try {
					Field field = ArrayAdapter.class
							.getDeclaredField("mObjects");
					field.setAccessible(true);
					List listA = (List) field.get(a);
					if (listA instanceof ListConnector
							&& list instanceof ListConnector) {
						final ListConnector l = (ListConnector) listA;
						((ListConnector) list)
								.setAdapter2(new ReturnInterface() {

									@Override
									public void get(Object o) {
										l.clear();
										l.addAll((List) o);
										l.notifyAdapter();
									}
								});
					}
					listA.clear();
					listA.addAll(list);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					adapter.clear();
					adapter.addAll(list);
				}
			} else {
				adapter = getAdapter(vi, list);
				if (adapter != null)
					vi.setAdapter(adapter);
			}
		}
		vi.requestLayout();
		return adapter;
	}

	/**
	 * Inflates the empty layout into the list's parent and writes getEmptyMsg into
	 * android.R.id.empty. It returns null for a Spinner, for a list without a ViewGroup parent,
	 * and for a list inside an AdapterView, whose addView is not supported.
	 */
	protected View getEmptyList(ViewGroup vi) {
		try {
			if (vi instanceof Spinner)
				return null;
			if (!(vi.getParent() instanceof ViewGroup)
					|| vi.getParent() instanceof AdapterView)
				return null;
			View v = ((LayoutInflater) vi.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					getEmptyLayout(vi), vi, false);
			TextView t = (TextView) v.findViewById(android.R.id.empty);
			if (t != null) {
				t.setText(getEmptyMsg(vi));
			}
			((ViewGroup) vi.getParent()).addView(v);
			return v;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Gives the full resource name of an id, in "package:type/entry" form.
	 */
	public static String getName(int i) {
		return MainApplication.baseContext.getResources().getResourceName(i);
	}

	/**
	 * The adapter gets its own copy of the list. A ListConnector copy stays in step with its
	 * source through the setAdapter2 callback, which replaces its contents and notifies. A plain
	 * list is copied once, so later changes to it appear only after setList runs again.
	 */
	@SuppressWarnings("unchecked")
	public static List wrapList(Object list) {
		if (list instanceof ListConnector) {
			final ListConnector l = new ListConnector(((List) list));
			((ListConnector) list).setAdapter2(new ReturnInterface() {

				@Override
				public void get(Object o) {
					l.clear();
					l.addAll((List) o);
					l.notifyAdapter();
				}
			});
			return l;
		}
		return new ArrayList((List) list);
	}

	/**
	 * Stores the source list in R.id.list so that setList, setPager and setView can compare
	 * identities next time. An empty list or non-model items get a plain ArrayAdapter rendering
	 * toString, using the tag layout or small_text. Model items go through the model adapters with
	 * a ViewAdapter. A ListConnector is told its adapter so that notifyAdapter refreshes it.
	 */
	@SuppressWarnings("unchecked")
	public ArrayAdapter getAdapter(View vi, List list) {
		vi.setTag(R.id.list, list);
		List list1 = wrapList(list);
		if (isEmpty(list1)) {
			int i = getResFromTag(vi);
			ArrayAdapter adapter = new ArrayAdapter(vi.getContext(), i <= 0 ? R.layout.small_text
					: i, list1);
			if (list1 instanceof ListConnector)
				((ListConnector) list1).setAdapter(adapter);
			return adapter;
		} else if (list1.get(0) instanceof Model) {
			int i = getResFromTag(vi);
			ViewAdapter wrapper = new ViewAdapter(this, vi, list1);
			ArrayAdapter aw = i > 0 ? getAdapter(vi.getContext(), i, wrapper,
					list1) : getAdapter(vi.getContext(), wrapper, list1);
			if (list1 instanceof ListConnector)
				((ListConnector) list1).setAdapter(aw);
			return aw;
		} else {
			int i = getResFromTag(vi);
			ArrayAdapter adapter = new ArrayAdapter(vi.getContext(), i <= 0 ? R.layout.small_text
					: i, list1);
			if (list1 instanceof ListConnector)
				((ListConnector) list1).setAdapter(adapter);
			return adapter;
		}
	}

	public Model setParent(Model parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * Called for every list row or pager page through ViewAdapter. The base only forwards up the
	 * parent chain, so a container model can adjust its children's views.
	 */
	protected boolean overrideChild(View v, int position, Model item,
			int viewResource, final List<? extends Model> list) {
		if (parent != null)
			parent.overrideChild(v, position, item, viewResource, list);
		return false;
	}

	/**
	 * Uses a 24-hour picker that starts at the current time and opens on focus or click. The
	 * picked time is turned into milliseconds from the epoch and formatted in UTC, so the text
	 * matches the pick on any device time zone. For example, 9:05 gives (9*60+5)*60*1000 =
	 * 32,700,000 ms, which prints as "09:05".
	 */
	protected void setTime(final TextView v) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		Context context = v.getContext();
		final TimePickerDialog calender = new TimePickerDialog(
				new android.view.ContextThemeWrapper(context,
						R.style.Theme_AppCompat_Light_Dialog),
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						Date d = new Date((hourOfDay * 60 + minute) * 60 * 1000);
						// the date holds a time of day since midnight UTC
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						v.setText(format.format(d));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				true);
		v.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					calender.show();
			}
		});
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calender.show();
			}
		});
	}

	public void setDate(TextView et, final ReturnInterface<Date> ri) {
		setDate(et, new Date(), ri);
	}

	/**
	 * The stored value lives in the R.id.item tag as text. Its pattern is the view's plain tag, or
	 * "yyyy-MM-dd" when there is none. If that text parses, it replaces d as the picker's start;
	 * otherwise d is kept. Picker months are 0-based, as GregorianCalendar expects, so they pass
	 * through unchanged. The text shown uses Util.DATE while the stored value uses the pattern.
	 * The first call writes d when nothing is stored, and the return is the stored text.
	 */
	public Object setDate(final TextView et, Date d,
			final ReturnInterface<Date> ri) {

		log("Date", "getDate:" + et);
		try {
			d = (et.getTag() != null) ? new SimpleDateFormat(et.getTag() + "")
					.parse(et.getTag(R.id.item) + "") : new SimpleDateFormat(
					"yyyy-MM-dd").parse(et.getTag(R.id.item) + "");
		} catch (Exception e) {
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(d);
		Context context = et.getContext();
		final DatePickerDialog calender = new DatePickerDialog(
				new android.view.ContextThemeWrapper(context,
						R.style.Theme_AppCompat_Light_Dialog),
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Date d = new GregorianCalendar(year, monthOfYear,
								dayOfMonth).getTime();
						et.setText(Util.DATE.format(d));
						try {
							String date = (et.getTag() != null) ? new SimpleDateFormat(
									et.getTag() + "").format(d)
									: new SimpleDateFormat("yyyy-MM-dd")
											.format(d);
							et.setTag(R.id.item, date);
						} catch (Exception e2) {
						}
						if (ri != null)
							ri.get(d);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					calender.show();
			}
		});
		et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calender.show();
			}
		});
		if (et.getTag(R.id.item) == null) {
			et.setText(Util.DATE.format(d));
			String date = new SimpleDateFormat("yyyy-MM-dd").format(d);
			try {
				date = (et.getTag() != null) ? new SimpleDateFormat(
						et.getTag() + "").format(d) : date;
			} catch (Exception e) {
			}
			et.setTag(R.id.item, date);
		}
		return et.getTag(R.id.item);
	}

	public void share(Context context, Intent intent) {
		context.startActivity(Intent.createChooser(intent, "Pilih Applikasi"));
	}

	/**
	 * Hook for clickshare: a URL or content URI to attach as an image. null shares text only.
	 */
	public String getShareImage() {
		return null;
	}

	/**
	 * Moves the view with id screen_background to index 0 of the container returned by
	 * Ut.setTranslucent, so it is drawn behind everything else. It does nothing when there is no
	 * such view or no container.
	 */
	public void onCreate(View view) {
		View statusbar = view.findViewById(R.id.screen_background);
		if (statusbar == null)
			return;
		ViewGroup main = Ut.setTranslucent(getActivity(view));
		if (main != null) {
			ViewGroup parent = (ViewGroup) statusbar.getParent();
			if (parent != null)
				parent.removeView(statusbar);
			main.addView(statusbar, 0);
		}
	}

	public void onDestroy(View findViewById) {
	}

	public void onResume(View view) {
	}

	public void onPause(View view) {
		Util.closeKeyboard(getActivity(view));
	}

	/**
	 * Used by match, gettext2 and the share text.
	 */
	public String getDescription() {
		return null;
	}

	public String getShareText(View findViewById) {
		return getDescription();
	}

	public String getShareTitle(View view) {
		return view.getResources().getString(R.string.app_name);
	}

	public void clickshare(View view) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getShareTitle(view));
		share.putExtra(android.content.Intent.EXTRA_TEXT, getShareText(view));
		String image = getShareImage();
		if (image != null) {
			if (image.startsWith("http")) {
				File f = ImageLoader.getInstance().getDiscCache().get(image);
				if (f != null && f.exists()) {
					String path = f.getAbsolutePath();
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					share.setType("image/*");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					bitmap.recycle();
					File tempFile = new File(Environment
							.getExternalStorageDirectory(), "temp.jpg");
					try {
						tempFile.createNewFile();
						FileOutputStream fo = new FileOutputStream(tempFile);
						fo.write(bytes.toByteArray());
						fo.close();
						share.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(tempFile));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					share.putExtra(android.content.Intent.EXTRA_TEXT,
							getDescription() + " " + Uri.parse(image));
				}
			} else {
				try {
					InputStream stream = view.getContext()
							.getContentResolver()
							.openInputStream(Uri.parse(image));
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					share.setType("image/*");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					bitmap.recycle();
					File tempFile = new File(Environment
							.getExternalStorageDirectory(), "temp.jpg");
					try {
						tempFile.createNewFile();
						FileOutputStream fo = new FileOutputStream(tempFile);
						fo.write(bytes.toByteArray());
						fo.close();
						share.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(tempFile));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		log("Share:", share.getType() + ":" + share.getExtras());
		share(view.getContext(), share);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	protected void onUpdateFinished() {
	}

	/**
	 * Row and page callback for the model adapters. Indexes beyond the list, which infinite
	 * adapters produce, return false without calling overrideChild. viewResource receives the
	 * container's id.
	 */
	public static class ViewAdapter implements ViewChanger {

		private final View v;
		private final List l;
		private final Model m;

		public ViewAdapter(Model m, View v, List l) {
			this.v = v;
			this.l = l;
			this.m = m;
		}

		@Override
		public boolean getData(View vi, int index) {
			if (index < l.size())
				return m.overrideChild(vi, index,
						(Model) l.get(index), v.getId(), l);
			return false;
		}
	}

	/**
	 * A Spinner is disabled rather than given an empty adapter. A ListConnector learns this model,
	 * so it can be used to refresh later.
	 */
	@SuppressWarnings("unchecked")
	protected void setDefault(ViewGroup vi, List list) {
		if (vi instanceof Spinner) {
			vi.setEnabled(false);
		} else if (vi instanceof AdapterView)
			((AdapterView) vi).setAdapter(getEmptyAdapter(vi, list));
		if (list instanceof ListConnector)
			((ListConnector) list).setModel(this);
	}

	/**
	 * Logs only while print_log is set on this instance.
	 */
	public void log(String t, String b) {
		if (print_log)
			Log.e(t, b);
	}

	protected ArrayAdapter getEmptyAdapter(View vi, List list) {
		int res = getEmptyLayout(vi);
		return new EmptyAdapter(vi.getContext(), res, getEmptyMsg(vi));
	}

	/**
	 * A view can choose its own empty layout by storing an Integer under the tag key
	 * R.layout.empty.
	 */
	protected int getEmptyLayout(View vi) {
		return (vi == null || !(vi.getTag(R.layout.empty) instanceof Integer)) ? R.layout.empty
				: (Integer) vi.getTag(R.layout.empty);
	}

	protected String getEmptyMsg(View view) {
		return "No item on this list";
	}

	public HashMap<String, Object> getProperties() {
		return new HashMap<String, Object>();
	}

	/**
	 * A tag like "?2131361820" selects that layout id. Anything else, including null, uses
	 * getLayout().
	 */
	public int getLayout(Object o) {
		int layout;
		if (o == null || !(o.toString().matches(tag_regex)))
			layout = getLayout();
		else
			layout = Integer.valueOf(o.toString().substring(1));
		return layout;
	}

	/**
	 * The default platform row contains text1, so a model bound into it shows gettext1, its title.
	 */
	public int getLayout() {
		return android.R.layout.simple_list_item_1;
	}

	/**
	 * Copies m's non-null fields onto this object through add, so fields that are null in m never
	 * clear values here. Persistent nested models are merged in place.
	 */
	public Model merge(Model m) {
		if (m != null) {
			Map<String, Object> map = m.getFieldMap();
			add(map);
		}
		return this;
	}

	/**
	 * Like merge, but only fills fields that are still null here.
	 */
	public Model mergeNull(Model m) {
		if (m != null) {
			Map<String, Object> map = m.getFieldMap();
			addNull(map);
		}
		return this;
	}

	/**
	 * When true, updateView also refreshes views bound to other instances with the same id, and
	 * add merges an incoming nested model into the existing one instead of replacing it.
	 */
	protected boolean isPersistance() {
		return false;
	}

	protected boolean onUpdateStart(Object o) {
		return false;
	}

	/**
	 * Derived from the title alone, so two models with the same title share an id. An untitled
	 * model has a null id.
	 */
	public String getId() {
		return getTitle() != null ? Util.MD5("" + getTitle()) : null;
	}

	/**
	 * Models are equal when their ids match, even across subclasses. A String equals the model
	 * when it is its id or its title. Without an id, identity equality applies, and hashCode
	 * follows the same rule.
	 */
	public boolean equals(final Object obj) {
		if (getId() == null)
			return super.equals(obj);
		if (obj instanceof Model) {
			return getId().equals(((Model) obj).getId());
		} else if (obj instanceof String)
			return obj.equals(getId()) || obj.equals(getTitle());
		return false;
	}

	public int hashCode() {
		if (getId() != null)
			return getId().hashCode();
		return super.hashCode();
	}

	/**
	 * Null values are skipped, so add never clears a field. A Model value merged by updateModel is
	 * not assigned. A type mismatch makes set throw; it is logged and that field is skipped.
	 */
	public void add(Map<String, Object> data) {
		final List<Field> fields = getFields(getClass());
		for (Field f : fields) {
			Object o = data.get(f.getName());
			if (o == null)
				continue;
			if (!(o instanceof Model) || !updateModel((Model) o, f)) {
				try {
					f.setAccessible(true);
					f.set(this, o);
				} catch (Exception e) {
					log("Locs:" + f.getName(), f.getType() + ":"
							+ o.getClass());
				}
			}
		}
	}

	public void addNull(Map<String, Object> data) {
		final List<Field> fields = getFields(getClass());
		for (Field f : fields) {
			Object o = data.get(f.getName());
			try {
				f.setAccessible(true);
				if (o != null && f.get(this) == null) {
					if (!(o instanceof Model) || !updateModel((Model) o, f))
						f.set(this, o);
				}
			} catch (Exception e) {
				log("Locs:" + f.getName(), f.getType() + ":"
						+ o.getClass());
			}
		}
	}

	/**
	 * Merges only when the incoming model is persistent and the field already holds a model, and
	 * then refreshes that model's views. false tells add or addNull to assign the value instead.
	 */
	protected boolean updateModel(Model m, Field f) {
		try {
			if (m.isPersistance()) {
				Object o = f.get(this);
				if (o != null && o instanceof Model) {
					Model m1 = ((Model) o).merge(m);
					if (m1 != null)
						m1.updateView();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads every visible named view. Views that are not shown, including those with a hidden
	 * parent, are skipped, as are null values and empty values on views tagged "skip". A name with
	 * one value maps to that value, and a name with several maps to a list: two visible EditTexts
	 * named "phone" give a list of two strings.
	 */
	public static HashMap<String, Object> getItem(View view) {
		final HashMap<String, List<View>> vi = Util.getViewsID(view);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		ListMap<String, Object> list = new ListMap<String, Object>();
		for (Entry<String, List<View>> e : vi.entrySet()) {
			for (View v : e.getValue()) {
				if (!v.isShown())
					continue;
				Object obj = extract(v, hashMap);
				if (obj == null || (isEmpty(obj) && "skip".equals(v.getTag())))
					continue;
				list.add(e.getKey(), obj);
			}
		}
		for (Entry<String, List<Object>> e : list.entrySet())
			if (e.getValue().size() == 1)
				hashMap.put(e.getKey(), e.getValue().get(0));
			else
				hashMap.put(e.getKey(), e.getValue());
		return hashMap;
	}

	public static Object extract(View v, HashMap<String, Object> hashMap) {
		if (v == null)
			return null;
		else {
			Object obj = null;
			// A value stored in R.id.item, by date pickers and photo capture, wins over whatever
			// the widget shows.
			obj = v.getTag(R.id.item);
			if (obj != null) {
				return obj;
			}
			if ((v instanceof EditText))
				obj = ((EditText) v).getText().toString();
			else if (v instanceof Spinner) {
				// A model in a Spinner contributes getFormItem (its id by default), and any other
				// item contributes its text.
				obj = ((Spinner) v).getSelectedItem();
				if (obj instanceof Model)
					obj = ((Model) obj).getFormItem(v, hashMap);
				else if (obj != null)
					obj = obj.toString();
			} else if (v instanceof RadioButton) {
				// 1-based position of the checked button among its siblings
				ViewGroup group = (ViewGroup) v.getParent();
				// RadioButton is tested before Checkable, since a RadioButton is also Checkable.
				// Every button in the group reports the same value, and with none checked it
				// yields null.
				for (int i = 0; i < group.getChildCount(); i++) {
					View v0 = group.getChildAt(i);
					if (v0 instanceof RadioButton
							&& ((RadioButton) v0).isChecked())
						return i + 1;
				}
			} else if (v instanceof Checkable) {
				// Other checkable views yield Boolean true or false.
				obj = (Boolean) ((Checkable) v).isChecked();
			} else if (v instanceof RadioGroup) {
				// A RadioGroup gives the 0-based child index of its checked button. With nothing
				// checked the id is -1, findViewById finds nothing, and indexOfChild returns -1.
				// For buttons A, B and C with B checked, this branch gives 1, while the button
				// branch gives 2.
				ViewGroup group = (ViewGroup) v;
				View check = v.findViewById(((RadioGroup) v)
						.getCheckedRadioButtonId());
				return group.indexOfChild(check);
			} else if (v instanceof ViewPager) {
				obj = ((ViewPager) v).getCurrentItem();
			}
			return obj;
		}
	}

	public Object getFormItem(View v, HashMap<String, Object> hashMap) {
		return getId();
	}

	/**
	 * Orders by the title's text, case-sensitively, following String.compareTo.
	 */
	@Override
	public int compareTo(Model another) {
		return this.getTitle().toString().compareTo(another.getTitle().toString());
	}

	public static <E extends Model> ArrayAdapter<E> getAdapter(Context context, List<E> data) {
		return getAdapter(context, data, null, false);
	}

	public static <E extends Model> ArrayAdapter<E> getAdapter(Context context,
			ViewChanger changer, List<E> data) {
		return getAdapter(context, data, changer, false);
	}

	public static <E extends Model> ArrayAdapter<E> getAdapter(Context context, int layout,
			List<E> data) {
		return getAdapter(context, layout, data, null, false);
	}

	public static <E extends Model> ArrayAdapter<E> getAdapter(Context context, int layout,
			ViewChanger changer, List<E> data) {
		return getAdapter(context, layout, data, changer, false);
	}

	/**
	 * Each row uses its item's own getLayout(). A positive layout binds through getListView and
	 * then the changer; otherwise the platform row shows toString. In infinite mode the count is
	 * Integer.MAX_VALUE, and positions wrap: with 3 models, position 7 shows item 7 % 3 = 1. Ids
	 * then come from the item's hashCode.
	 */
	public static <E extends Model> ArrayAdapter<E> getAdapter(final Context context,
			final List<E> models, final ViewChanger listener, final boolean isInfinite) {
		ArrayAdapter<E> arrayAdapter = new ArrayAdapter<E>(context, android.R.layout.simple_list_item_1, models) {
			@Override
			public View getView(final int i, View view, final ViewGroup viewGroup) {
				if(models.isEmpty())return super.getView(i, view, viewGroup);
				E model = getItem(i);
				if (model.getLayout() > 0) {
					view = model.getListView(view, model.getLayout(), i, viewGroup);
					if (listener != null)
						listener.getData(view, i);
				} else {
					view = super.getView(i, view, viewGroup);
				}
				return view;
			}

			@Override
			public View getDropDownView(int i, View view, ViewGroup viewGroup) {
				return getView(i, view, viewGroup);
			}

			public int getCount() {
				if (!isInfinite)
					return super.getCount();
				if (models.isEmpty())
					return super.getCount();
				else
					return Integer.MAX_VALUE;
			}

			@Override
			public E getItem(int position) {
				if (!isInfinite)
					return super.getItem(position % getCount());
				if (models.isEmpty())
					return super.getItem(position);
				else
					return super.getItem(position % models.size());
			}

			@Override
			public long getItemId(int position) {
				if (!isInfinite)
					return super.getItemId(position % getCount());
				if (models.isEmpty())
					return super.getItemId(position);
				return getItem(position % models.size()).hashCode();
			}
		};
		if (models instanceof ListConnector)
			((ListConnector) models).setAdapter(arrayAdapter);
		return arrayAdapter;
	}

	/**
	 * Every row uses the given layout, and in finite mode the count is read from models on each
	 * call. A failing row is logged with the layout's resource name, and the recycled view is
	 * returned unchanged.
	 */
	public static <E extends Model> ArrayAdapter<E> getAdapter(final Context context, final int layout,
			final List<E> models, final ViewChanger listener, final boolean isInfinite) {
		ArrayAdapter<E> arrayAdapter = new ArrayAdapter<E>(context, android.R.layout.simple_list_item_1, models) {
			@Override
			public View getView(final int i, View view, final ViewGroup viewGroup) {
				if(models.isEmpty())return view;
				if (layout > 0) {
					try {
						view = models
								.get(i % models.size())
								.getListView(
										view, layout,
										i, viewGroup);
						if (listener != null)
							listener.getData(view, i);
					} catch (Exception e) {
						Log.e("ACRA:", "" + layout);
						Log.e("ACRA:",
								"" + Log.getStackTraceString(e));
						Log.e("ACRA:",
								"" + viewGroup.getResources()
										.getResourceName(layout));
					}
				} else {
					view = super.getView(i, view, viewGroup);
				}
				return view;
			}

			public int getCount() {
				if (!isInfinite)
					return models.size();
				if (models.isEmpty())
					return super.getCount();
				else
					return Integer.MAX_VALUE;
			}

			@Override
			public E getItem(int position) {
				return models.get(position % models.size());
			}

			@Override
			public long getItemId(int position) {
				return getItem(position % models.size()).hashCode();
			}
		};
		if (models instanceof ListConnector)
			((ListConnector) models).setAdapter(arrayAdapter);
		return arrayAdapter;
	}

	public static final Map<Class<?>, List<Field>> fieldCache = new HashMap<Class<?>, List<Field>>();
	/**
	 * Walks from the class up to Object, keeping declared fields that are neither static nor
	 * transient, subclass fields first. fieldCache is consulted before the walk.
	 */
	public static List<Field> getFields(Class<?> cls) {
		List<Field> data = fieldCache.get(cls);
		if (data != null)
			return data;
		final List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields())
				if (!(Modifier.isStatic(f.getModifiers())) && !Modifier.isTransient(f.getModifiers())) {
					fields.add(f);
				}
		}
		return fields;
	}

	/**
	 * Makes one shared instance per class and id. If another instance is registered, this one is
	 * merged into it and that instance is returned, so callers must keep the return value.
	 * Untitled models all share the key "ClassName:null".
	 */
	public Model synchronize() {
		Model m = modelMap.get(getClass().getName() + ":" + getId());
		if (m != null) {
			if (m != this)
				m.merge(this);
			return m;
		}
		modelMap.put(getClass().getName() + ":" + getId(), this);
		return this;
	}

	/**
	 * Drives toString, match, getId, equality and compareTo, and through gettext1 the text shown
	 * in default rows.
	 */
	public abstract CharSequence getTitle();

	/**
	 * Shared instances keyed by "ClassName:id". They are strongly held, so registered models stay
	 * in memory.
	 */
	public static final HashMap<String, Model> modelMap = new HashMap<String, Model>();

	/**
	 * Loads the stored instance saved under url through Util.getVar. If an instance with the same
	 * class and id is already in memory, that one is returned instead.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Model> T getUrl(Class<T> cls, String url) {
		T m = Util.getVar(MainApplication.baseContext, url, cls);
		if (m != null) {
			Model m1 = modelMap.get(cls.getName() + ":" + m.getId());
			if (m1 != null)
				return (T) m1;
		}
		return m;
	}

	public static void setModel(Model m,String url) {
		Util.setVar(MainApplication.baseContext, url, m);
		setModel(m);
	}
	
	public static void setModel(Model m) {
		modelMap.put(m.getClass().getName() + ":" + m.getId(), m);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Model> T get(Class<T> cls, String id) {
		return (T) modelMap.get(cls.getName() + ":" + id);
	}

	/**
	 * Lookup order: memory, then a new instance built with the (String id) constructor or, failing
	 * that, the no-argument one. It is filled by db.get and registered. null is returned only when
	 * neither constructor works.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Model> T get(Class<T> cls, ModelDatabase db, String id) {
		Model m = modelMap.get(cls.getName() + ":" + id);
		if (m == null) {
			try {
				m = cls.getConstructor(String.class).newInstance(id);
			} catch (Exception e) {
				try {
					m = cls.newInstance();
				} catch (Exception e1) {

				}
			}
			if (m != null) {
				db.get(m, id);
				setModel(m);
			}
		}
		return (T) m;
	}

	/**
	 * Lookup order: memory, then storage under "ClassName:id" through Util.getVar, then
	 * construction as above. The result is registered, but a newly built instance is not saved
	 * back to storage.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Model> T get(Context c, Class<T> cls, String id) {
		Model m = modelMap.get(cls.getName() + ":" + id);
		if (m == null) {
			m = Util.getVar(c, cls.getName() + ":" + id, cls);
			if (m == null)
				try {
					m = cls.getConstructor(String.class).newInstance(id);
				} catch (Exception e) {
					try {
						m = cls.newInstance();
					} catch (Exception e1) {
	
					}
				}
			if (m != null)
				setModel(m);
		}
		return (T) m;
	}

	public static void setView(View view, int id, Object field) {
		setView(view, id, field, null);
	}

	@SuppressWarnings("unchecked")
	public static void setView(View v, int id, Object o, final Model mol) {
		// An id of 0 binds v itself. Otherwise the target is v or the descendant with that id,
		// since findViewById also checks the view itself.
		if (v != null && id != 0)
			v = v.findViewById(id);
		if (v != null) {
			// Tag handling and visibility come first, so a view hidden by an earlier empty value
			// shows again when real data arrives.
			if (mol != null)
				mol.setUpView(v);
			v.getVisibility();
			v.setVisibility(View.VISIBLE);
			// A ReturnInterface receives the view to set up in its own way. A click listener is
			// wrapped so that every click also runs Ut.spring. Both return before finishUpView.
			if (o instanceof ReturnInterface) {
				((ReturnInterface) o).get(v);
				return;
			} else if (o instanceof OnClickListener) {
				Ut.setBack(v);
				final OnClickListener l = (OnClickListener) o;
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Ut.spring(v);
						l.onClick(v);
					}
				});
				return;
			} else if (o != null && o.getClass().isArray())
				o = Arrays.asList((Object[]) o);
			// Arrays were turned into lists just above, so array values feed list views. A Boolean
			// sets the checked state of compound buttons; a RadioButton is one, so it is set
			// twice. Any other view is shown or made INVISIBLE, keeping its space.
			if (o != null && o instanceof Boolean) {
				if (v instanceof RadioButton)
					((RadioButton) v).setChecked((Boolean) o);
				if (v instanceof CompoundButton)
					((CompoundButton) v).setChecked((Boolean) o);
				else
					v.setVisibility((Boolean) o ? View.VISIBLE : View.INVISIBLE);
			} else if (o != null && o instanceof Model) {
				// A nested model binds itself into this view 30 ms later as a top-level view,
				// which registers it for its own updates.
				final Model m1 = (Model) o;
				final View v1 = v;
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						m1.getData(v1, -1);
					}
				}, 30);
			} else if (o != null && o instanceof Fragment
					&& getActivity(v) instanceof FragmentActivity) {
				// A fragment is placed only while the activity is running and only if it is not
				// already in this container, as recorded in the R.id.content tag. Inside a
				// SingleModeActivity with a current fragment, the child fragment manager is used.
				// The container needs an id for replace. The two transactions differ only in
				// turning optimization off when the container already has children. Failures are
				// logged, not thrown.
				if (getActivity(v).isFinishing())
					return;
				if (o.equals(v.getTag(R.id.content)))
					return;
				v.setTag(R.id.content, o);
				ViewGroup vg = (ViewGroup) v;
				Fragment frag = (Fragment) o;
				Activity a = getActivity(v);
				FragmentManager manager = ((FragmentActivity) vg.getContext())
						.getSupportFragmentManager();
				if (a instanceof SingleModeActivity) {
					SingleModeActivity sma = (SingleModeActivity) a;
					if (sma.frag != null)
						manager = sma.frag.getChildFragmentManager();
				}
				if (vg.getChildCount() > 0) {
					try {
						FragmentTransaction transaction = manager
								.beginTransaction();
						transaction.setAllowOptimization(false);
						transaction.replace(vg.getId(), frag);
						transaction.commit();
						Log.w("FRAGMENT:", "SUCCESS:1");
					} catch (Exception e) {
						Log.w("FRAGMENT:ERR:",
								Log.getStackTraceString(e));
						App.logException(e);
					}
				} else
					try {
						FragmentTransaction transaction = manager
								.beginTransaction();
						transaction.replace(vg.getId(), frag);
						transaction.commit();
						Log.w("FRAGMENT:", "SUCCESS:2");
					} catch (Exception e) {
						Log.w("FRAGMENT:ERR:",
								Log.getStackTraceString(e));
						App.logException(e);
					}
			} else {
				// A progress bar accepts only an Integer progress; other values leave it as it is.
				if (v instanceof ProgressBar) {
					ProgressBar progress = (ProgressBar) v;
					if (o != null && o instanceof Integer)
						progress.setProgress((Integer) o);
				} else if (o != null
						&& (!("".equals(o)) || v instanceof EditText)) {
					// null and "" hide the view with GONE, except that an EditText accepts "" so
					// it can be cleared. Integers of 0 or less also hide non-text views: resource
					// 0 hides an ImageView, while a TextView shows "0".
					if ((!(o instanceof Integer))
							|| ((Integer) o) > 0
							|| (v instanceof TextView)) {
						// A new list instance gets a FilterAdapter using the tag layout or
						// small_text, and the same instance only notifies. mol must not be null on
						// this path.
						if (v instanceof AutoCompleteTextView
								&& o instanceof List) {
							List list=(List) o;
							AutoCompleteTextView acv = (AutoCompleteTextView) v;
							if (acv.getTag(R.id.list) != list) {
								acv.setTag(R.id.list, list);
								int i = mol.getResFromTag(acv);
								FilterAdapter adapter = new FilterAdapter(
										acv.getContext(),
										i <= 0 ? R.layout.small_text : i, list);
								if (adapter != null)
									acv.setAdapter(adapter);
							} else {
								ListAdapter a = acv.getAdapter();
								if (a instanceof WrapperListAdapter)
									a = ((WrapperListAdapter) a).getWrappedAdapter();
								if (a instanceof ArrayAdapter)
									((ArrayAdapter) a).notifyDataSetChanged();
								else {
									ArrayAdapter adapter = mol.getAdapter(acv, list);
									if (adapter != null)
										acv.setAdapter(adapter);
								}
							}
						} else if (v instanceof TextView) {
							// A CharSequence is set as it is, keeping any spans; other values use
							// toString.
							TextView tv = (TextView) v;
							if (o != null) {
								if (o instanceof CharSequence)
									tv.setText((CharSequence) o);
								else
									tv.setText(o.toString());
							}
						} else if (v instanceof ImageView) {
							final ImageView iv = (ImageView) v;
							iv.setVisibility(View.VISIBLE);
							if (o.equals(iv.getTag(R.id.image)))
								return;
							if (mol != null)
								mol.setDefault((ImageView) v);
							if (o instanceof String) {
								Drawable drawable = (Drawable) iv
										.getTag(R.id.default_img);
								if (drawable != null)
									iv.setImageDrawable(drawable);
								else
									iv.setTag(R.id.default_img,
											iv.getDrawable());
								try {
									String url = o.toString();
									if(url.startsWith("base64://"))
										setB64Image(url,iv,mol);
									else
										displayImage(url,iv);
								} catch (Exception e) {
								}
							} else if (o instanceof Integer) {
								iv.setImageResource((Integer) o);
							} else if (o instanceof File) {
								Drawable drawable = (Drawable) iv
										.getTag(R.id.default_img);
								if (drawable != null)
									iv.setImageDrawable(drawable);
								else
									iv.setTag(R.id.default_img,
											iv.getDrawable());
								File f = (File) o;
								if (f.isFile() && f.exists())
									try {
										displayImage("file:/"
												+ ((File) o).getAbsolutePath(),iv);
									} catch (Exception e) {
									}
								else
									iv.setVisibility(View.GONE);
							} else if (o instanceof Bitmap) {
								iv.setImageBitmap((Bitmap) o);
							}
							if (o instanceof Drawable) {
								iv.setImageDrawable((Drawable) o);
							}
							iv.setTag(R.id.image, o);
						} else if (v instanceof ExpandableListView) {
							// The same list instance on a base expandable adapter only notifies;
							// any other value rebuilds the adapter through setExpandableList.
							final ExpandableListView elv = (ExpandableListView) v;
							ExpandableListAdapter adapter = elv
									.getExpandableListAdapter();
							if (adapter != null
									&& v.getTag(R.id.list) == o
									&& (adapter instanceof BaseExpandableListAdapter))
								((BaseExpandableListAdapter) adapter)
										.notifyDataSetChanged();
							else if (mol != null)
								mol.setExpandableList(elv, o);
						}
						else if (v instanceof AdapterView) {
							// Header and footer are set up only for non-empty lists. Values that
							// are not lists leave the AdapterView unchanged.
							AdapterView ad = (AdapterView) v;
							if (o instanceof List) {
								List list = (List) o;
								if (ad instanceof ListView) {
									if (mol != null && !list.isEmpty())
										mol.setHeaderFooter((ListView) ad);
								}
								if (mol != null)
									mol.setList(ad, list);
							}
						} else if (v instanceof ViewPager) {
							ViewPager pager = (ViewPager) v;
							if (o != null && o instanceof List) {
								List list = (List) o;
								if (mol != null)
									mol.setPager(pager, list);
							}
						} else if (v instanceof ViewGroup) {
							// A list on a plain ViewGroup fills it with child views through
							// setList(ViewGroup). Bitmaps, drawables and resource ids become the
							// background.
							ViewGroup vg = (ViewGroup) v;
							if (o instanceof List) {
								List list = (List) o;
								if (mol != null) {
									mol.setList(vg, list);
								}
							} else if (o instanceof Bitmap)
								vg.setBackgroundDrawable(new BitmapDrawable(vg
										.getResources(), (Bitmap) o));
							else if (o instanceof Drawable)
								vg.setBackgroundDrawable((Drawable) o);
							else if (o instanceof Integer)
								vg.setBackgroundResource((Integer) o);
						}
					} else {
						v.setVisibility(View.GONE);
					}
				} else {
					v.setVisibility(View.GONE);
				}
			}
			// Runs after every branch that does not return early. ReturnInterface values, click
			// listeners, fragment skips and repeated images never reach it.
			if (mol != null)
				mol.finishUpView(v);
		}
	}

	public static void setB64Image(String url,final ImageView iv, Model mol){
		// strip the "base64://" prefix
		final String image = url.substring(9);
		// Decodes in the background and displays on the main thread. If Util.base64toUri throws,
		// the result is null and nothing is displayed.
		new AsyncTask<Void,Void,String>(){
			
				@Override
				protected void onPostExecute(String result) {
					if(result!=null)
						displayImage(result,iv);
				}

				@Override
				protected String doInBackground(Void... params) {
					try{
						return Util.base64toUri(image);
					}catch(Exception e){
						return null;
					}
				}
			
		}.execute();
	}
	
	public static void displayImage(String url,ImageView v){
		// A URL ending in "/null" is skipped, so the view keeps its default drawable.
		if(url.endsWith("/null"))return;
		ImageLoader
				 .getInstance().displayImage(
				url, v,
				getDisplayOption(url,v));
	}
	/**
	 * Uses RGB_565, which has no alpha channel, with exact scaling and both memory and disk
	 * caching. A view tagged "blur" also passes each decoded bitmap through Ut.blurRenderScript.
	 */
	public static DisplayImageOptions getDisplayOption(String url,final ImageView iv) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(
						ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(true);
		if("blur".equals(iv.getTag()))
			builder.postProcessor(new BitmapProcessor(){

				@Override
				public Bitmap process(Bitmap bitmap) {
					return Ut.blurRenderScript(iv.getContext(), bitmap,5);
				}
				
			});
		return builder.build();
	}
	/**
	 * Binds from a map instead of reflection. Each named view gets the map entry with the same
	 * name, and a null entry leaves the view untouched.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setData(View view, Map m,Model mol) {
		HashMap<String, List<View>> map = (HashMap<String, List<View>>) view
				.getTag(R.id.views);
		if (map == null) {
			map = Util.getViewsID(view);
			view.setTag(R.id.views, map);
		}
		for (Entry<String, List<View>> e : map.entrySet()) {
			Object item = m.get(e.getKey());
			for (View vi : e.getValue()) {
				if (item != null)
					setView(vi, vi.getId(),item,mol);
			}
		}
	}

	/**
	 * Builds a non-recycling list inside a plain ViewGroup. Existing children are passed back as
	 * convert views and replaced only when the adapter returns a different view. Extra children
	 * are removed from the end backwards, which keeps the indexes valid, and missing ones are
	 * appended. With 5 items and 3 children, 3 are rebound and 2 added; with 2 items and 4
	 * children, indexes 3 and then 2 are removed.
	 */
	protected void setList(ViewGroup vi, List list) {
		ArrayAdapter adapter;
		vi.setEnabled(true);
		if (list.isEmpty()) {
			vi.setTag(R.id.list, null);
			adapter = getEmptyAdapter(vi, list);
		} else
			adapter = getAdapter(vi, list);
		int c1 = adapter.getCount(), c2 = vi.getChildCount();
		for (int i = 0; i < Math.min(c1, c2); i++) {
			View v2 = vi.getChildAt(i);
			View v1 = adapter.getView(i, v2, vi);
			if (v1 != v2) {
				if (v2 != null)
					vi.removeViewAt(i);
				vi.addView(v1, i);
			}
		}
		if (c1 < c2) {
			for (int i = c2 - 1; i >= c1; i--) {
				try {
					if (vi.getChildAt(i) != null) {
						vi.removeViewAt(i);
					}
				} catch (Exception e) {

				}
			}
		} else if (c1 > c2) {
			for (int i = c2; i < c1; i++) {
				View vi1 = adapter.getView(i, null, vi);
				vi.addView(vi1);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void setExpandableList(ExpandableListView elv, Object o) {
		// A list of models gets a ModelExpandableAdapter, using the tag layout when it resolves,
		// with every group expanded. Unless the group is fixed, a group click toggles it:
		// expandGroup returns false when the group is already open, and it is then collapsed. An
		// empty list shows the empty adapter.
		if (o instanceof List) {
			List list = (List) o;
			if (list.isEmpty()) {
				elv.setAdapter(new EmptyExpandableAdapter(elv.getContext(),
						R.layout.empty));
				return;
			}
			elv.setTag(R.id.list, o);
			if (list.get(0) instanceof Model) {
				int i = getResFromTag(elv);
				ModelExpandableAdapter adapter = i > 0 ? new ModelExpandableAdapter(
						elv.getContext(), (List) o, -1, i)
						: new ModelExpandableAdapter(elv.getContext(),
								(List) o);
				elv.setAdapter(adapter);
				if (!isFixedGroup(elv.getId()))
					adapter.setListener(new OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							if (!parent.expandGroup(groupPosition))
								parent.collapseGroup(groupPosition);
							return true;
						}

					});
				for (int i1 = 0; i1 < adapter.getGroupCount(); i1++)
					elv.expandGroup(i1);
			}
		}
		// A map gets a SimpleExpandableAdapter. Fixed groups start expanded; other groups start
		// closed and toggle on click.
		if (o instanceof Map) {
			Map map = (Map) o;
			if (map.isEmpty()) {
				elv.setTag(R.id.list, null);
				elv.setAdapter(new EmptyExpandableAdapter(elv.getContext(),
						R.layout.empty));
				return;
			}
			elv.setTag(R.id.list, o);
			int i = getResFromTag(elv);
			SimpleExpandableAdapter adapter = i > 0 ? new SimpleExpandableAdapter(
					elv.getContext(), (Map) o, -1, i)
					: new SimpleExpandableAdapter(elv.getContext(), (Map) o);
			elv.setAdapter(adapter);
			if (!isFixedGroup(elv.getId()))
				adapter.setListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						if (!parent.expandGroup(groupPosition))
							parent.collapseGroup(groupPosition);
						return true;
					}

				});
			else
				for (int i1 = 0; i1 < adapter.getGroupCount(); i1++)
					elv.expandGroup(i1);
		}
	}

	public List getChild() {
		return new ArrayList();
	}

	protected void setDefault(ImageView imageView) {
	}

	public int getFrame() {
		return 0;
	}

	/**
	 * A positive id makes setView move that view into the ListView as its footer. getHeader does
	 * the same for the header.
	 */
	public int getFooter(View view) {
		return 0;
	}

	public int getHeader(View view) {
		return 0;
	}

	/**
	 * Any error from the tag, such as a malformed color, is swallowed, so binding continues.
	 */
	protected void setUpView(View view) {
		try {
			if (view.getTag() != null)
				handleTag(view, view.getTag() + "");
		} catch (Exception e) {
		}
	}

	protected void finishUpView(View view) {
	}

	/**
	 * A view named "end" gets this handler. The click casts the view's context to Activity, so
	 * that context must be an Activity.
	 */
	public void end(View pager) {
		log("Finish:", "true");
		pager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log("Finish:", "onClick");
				((Activity) (v.getContext())).finish();
			}
		});
	}

	public void setUpDialog(final Context dialog, final Dialog d) {
	}

	/**
	 * The text "null" in any case also counts as empty, since string concatenation with a null
	 * object produces it.
	 */
	public static boolean isEmpty(final CharSequence s) {
		if (s == null || s.length() == 0)
			return true;
		return ("" + s).equalsIgnoreCase("null");
	}

	public static boolean isEmpty(final Object[] s) {
		if (s == null || s.length == 0)
			return true;
		return false;
	}

	public static <T> boolean isEmpty(final Collection<T> s) {
		if (s == null || s.size() == 0)
			return true;
		return false;
	}

	/**
	 * The listener is called once with event 1 and then dropped, so a second call does not notify
	 * again. An Activity context is then finished.
	 */
	protected void sendResult(Context v) {
		if (listener != null) {
			listener.onEvent(v, this, 1);
			listener = null;
		}
		if(v instanceof Activity)
			((Activity)v).finish();
	}

	/**
	 * Builds a ModelFragment around this model with the given layout and title and shows it in the
	 * context's activity.
	 */
	@SuppressWarnings("unchecked")
	public ModelFragment<Model> show(Context c, int layout, String title) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(a, this, layout,
				title);
		fragment.show(getActivity(a));
		return fragment;
	}

	@SuppressWarnings("unchecked")
	public ModelFragment<Model> show(Context c) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(a, this);
		fragment.show(a);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	public void showAsActivity(Context c, int layout, String title) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(a, this, layout,
				title);
		fragment.showAsActivity(a);
	}

	@SuppressWarnings("unchecked")
	public void showAsActivity(Context c, int layout, String title,
			Class cls) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(a, this, layout,
				title);
		fragment.showAsActivity(a, cls);
	}

	@SuppressWarnings("unchecked")
	public void showAsActivity(Context c) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(getActivity(a), this);
		fragment.showAsActivity(getActivity(a));
	}

	@SuppressWarnings("unchecked")
	public void showAsActivity(Context c,
			Class cls) {
		Activity a = getActivity(c);
		ModelFragment<Model> fragment = ModelFragment.init(getActivity(a), this);
		fragment.showAsActivity(a, cls);
	}

	@SuppressWarnings("unchecked")
	public ModelFragment<Model> getFragment(Context c) {
		return ModelFragment.init(getActivity(c), this);
	}

	@SuppressWarnings("unchecked")
	public ModelFragment<Model> getFragment(Context c, int layout, String title) {
		return ModelFragment.init(getActivity(c), this, layout, title);
	}

	/**
	 * Builds instances with the no-argument constructor. The first failure stops the loop, so
	 * fewer than amount models, or none, may come back.
	 */
	public static <T extends Model> List<T> dummy(Class<T> cls, int amount) {
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; i < amount; i++)
			try {
				T m = cls.newInstance();
				list.add(m);
			} catch (Exception e) {
				Log.e("Exception", Log.getStackTraceString(e));
				break;
			}
		return list;
	}

	/**
	 * Variant that takes the footer view itself. With a footer already present, the last child is
	 * rebound instead. addHeader(ListView, View) mirrors this with the first child.
	 */
	protected void addFooter(ListView vi, View v) {
		if (vi.getFooterViewsCount() <= 0) {
			((ViewGroup) v.getParent()).removeView(v);
			v.setLayoutParams(Util.generateLayoutParams(vi));
			vi.addFooterView(v);
			setFooter(v);
			vi.setAdapter(null);
		}
		else if(vi.getChildAt(vi.getChildCount()-1)!=null)
			setFooter(vi.getChildAt(vi.getChildCount()-1));
	}

	protected void addHeader(ListView vi, View v) {
		if (vi.getHeaderViewsCount() <= 0) {
			((ViewGroup) v.getParent()).removeView(v);
			v.setLayoutParams(Util.generateLayoutParams(vi));
			vi.addHeaderView(v);
			setHeader(v);
			vi.setAdapter(null);
		}
		else if(vi.getChildAt(0)!=null)
			setHeader(vi.getChildAt(0));
	}

	/**
	 * Places this model's fragment into the container id; the commit runs asynchronously.
	 */
	@SuppressWarnings("unchecked")
	public ModelFragment<Model> attach(FragmentActivity a, int id) {
		ModelFragment<Model> fragment = ModelFragment.init(a, this);
		FragmentManager frgManager = a.getSupportFragmentManager();
		frgManager.beginTransaction().replace(id, fragment).commit();
		return fragment;
	}

	@SuppressWarnings("unchecked")
	public ModelFragment<Model> attach(FragmentActivity a, int id, int layout) {
		ModelFragment<Model> fragment = ModelFragment.init(a, this, layout,
				null);
		FragmentManager frgManager = a.getSupportFragmentManager();
		frgManager.beginTransaction().replace(id, fragment).commit();
		return fragment;
	}

	/**
	 * Inflates getLayout(), binds it as a top-level view and wraps it in a focusable popup sized
	 * to its content, with an empty bitmap drawable as background.
	 */
	public PopupWindow getPopup(final Context c){
		LayoutInflater inflater = LayoutInflater
				.from(c);
		View popupView = inflater.inflate(getLayout(), null);
		getData(popupView, -1);
		PopupWindow popupWindow = new PopupWindow(
			popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow
	    .setBackgroundDrawable(new BitmapDrawable());
		return popupWindow;
	}

	public String getCategory() {
		return "";
	}

	public PopupWindow getPopup(final Context c, int w, int h) {
		LayoutInflater inflater = LayoutInflater
				.from(c);
		View popupView = inflater.inflate(getLayout(), null);
		getData(popupView, -1);
		PopupWindow popupWindow = new PopupWindow(popupView, w, h, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		return popupWindow;
	}

	public PopupWindow getPopup(Context c, int layout,int w, int h) {
		LayoutInflater inflater = LayoutInflater
				.from(c);
		View popupView = inflater.inflate(layout, null);
		getData(popupView, -1);
		PopupWindow popupWindow = new PopupWindow(popupView, w, h, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		return popupWindow;
	}
	public void setListener(ModelListener listener) {
		this.listener = listener;
	}

	/**
	 * Handles selection of up to max_select items. The FixedList is kept in the R.id.list_item
	 * tag, so the selection survives rebinding and is marked checked again on each call. Adding an
	 * item that is already selected removes it when uncheckable is set and otherwise does nothing.
	 * Every real change calls the item's setChecked and rebinds the whole list. An AdapterView
	 * uses item clicks. A plain ViewGroup is filled first, and then each child and its
	 * R.id.selected view get listeners that use the child index as the position in item. This
	 * relies on setField having built the children synchronously.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> list_select(final View v, final List<T> item,
			int max_select, final boolean uncheckable) {
		FixedList<T> list = (FixedList<T>) v.getTag(R.id.list_item);
		if (list == null) {
			list = new FixedList<T>(max_select) {

				@Override
				public boolean add(T object) {
					int index = indexOf(object);
					if (index > -1) {
						if (uncheckable)
							remove(index);
						return false;
					}
					select(object, true);
					setField(v, v.getId(), item);
					return super.add(object);
				}

				@Override
				public T remove(int index) {
					T object = super.remove(index);
					select(object, false);
					setField(v, v.getId(), item);
					return object;
				}

			};
		}
		v.setTag(R.id.list_item, list);
		for (T i : list)
			select(i, true);
		final List<T> selected = list;
		final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				T item1 = null;
				if (adapterView != null) {
					item1 = (T) adapterView.getAdapter().getItem(position);
				} else {
					item1 = item.get(position);
				}
				if (item1 != null) {
					log("Payment:Click:", position + ":" + item1);
					selected.add(item1);
				}
			}
		};
		if (v instanceof AdapterView) {
			log("Payment:SetClick:", "TRUE");
			((AdapterView) v).setOnItemClickListener(itemClick);
		} else if (v instanceof ViewGroup) {
			setField(v, v.getId(), item);
			final ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				final int position = i;
				View.OnClickListener l = new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						itemClick.onItemClick(null, view, position, 0);
					}
				};
				View v1 = vg.getChildAt(i);
				View v2 = (View) v1.findViewById(R.id.selected);
				v1.setOnClickListener(l);
				v2.setOnClickListener(l);
			}
		}
		return list;
	}

	/**
	 * Looks up setChecked(boolean) declared on the item's own class, not an inherited one. Items
	 * without it are left unchanged.
	 */
	private <T> void select(T i, boolean flag) {
		Class<?> cls1 = i.getClass();
		Method m;
		try {
			m = cls1.getDeclaredMethod("setChecked", boolean.class);
			m.invoke(i, flag);
		} catch (Exception e) {
		}
	}

	public Model setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Sends the action through SimpleReceiver, with the action string as both name and payload.
	 */
	public static void finish(Context context, String action) {
		Log.e("TAG:R:1:", "" + action);
		SimpleReceiver.broadcast(context, action, action);
	}

	/**
	 * false only when a cache entry exists for this class and view id and the view's model_content
	 * list contains this class. A view without that tag counts as first.
	 */
	@SuppressWarnings("unchecked")
	public boolean isFirst(View v) {
		List<Object> list = (List<Object>) v.getTag(R.id.model_content);
		if (list == null)
			return true;
		if (methods.get(getClass().getName() + "|" + v.getId()) != null && list.contains(getClass()))
			return false;
		return true;
	}

	protected Object getIcon() {
		return icon;
	}

	public Model setIcon(Object icon) {
		this.icon = icon;
		return this;
	}

	public String saveURL() {
		return null;
	}

	public Model updateData(final Context context){
		return this;
	}

	/**
	 * A view named "save" gets this handler, which delivers the result and finishes an Activity
	 * context.
	 */
	public void clicksave(View v) {
		sendResult(v.getContext());
	}

	public void loading(View v) {
		if (v instanceof ProgressBar) {
			((ProgressBar) v)
					.setIndeterminateDrawable(new MaterialProgressDrawable(v
							.getContext(), v));
		}
	}

	public Model wrap(int id, String resource) {
		return new WrapperModel(this, id, resource);
	}

	/**
	 * The captured bitmap is saved to a file. The file is stored in R.id.item, so extract returns
	 * it when the form is read, and it is shown through setView's File branch. openGallery follows
	 * the same path.
	 */
	public void takePicture(final View view, int requestCode, int resultCode) {
		Util.takePicture(getActivity(view), requestCode, resultCode,
				new ReturnInterface<Bitmap>() {

					@Override
					public void get(Bitmap o) {
						try {
							File file = Util.savePhoto(o);
							view.setTag(R.id.item, file);
							setView(view, view.getId(), file);
						} catch (Exception e) {
							Log.e("Image:", Log.getStackTraceString(e));
						}
					}
				});
	}

	public void openGallery(final View view, int requestCode, int resultCode) {
		Util.openGallery(getActivity(view), requestCode, resultCode,
				new ReturnInterface<Bitmap>() {

					@Override
					public void get(Bitmap o) {
						try {
							File file = Util.savePhoto(o);
							view.setTag(R.id.item, file);
							setView(view, view.getId(), file);
						} catch (Exception e) {
							Log.e("Image:", Log.getStackTraceString(e));
						}
					}
				});
	}

	/**
	 * Resolves the picked video's file path, stores the file in R.id.item for the form and shows
	 * it through setView.
	 */
	public void takeVideo(final View view) {
		Util.getVideo(getActivity(view), new ReturnInterface<Uri>() {

			@Override
			public void get(Uri o) {
				try {
					File file = new File(Ut.getRealPathFromURI(view.getContext(), o));
					ThumbnailUtils.createVideoThumbnail(
							file.getAbsolutePath(),
							MediaStore.Images.Thumbnails.MINI_KIND);
					view.setTag(R.id.item, file);
					setView(view, view.getId(), file);
				} catch (Exception e) {
					Log.e("Video:", Log.getStackTraceString(e));
				}
			}
		});

	}

	public int getTheme(int id) {
		return 0;
	}

	public boolean hasPhoto(int id) {
		return false;
	}

	public boolean hasMenu(int id) {
		return true;
	}

	public Model getMenu() {
		return null;
	}

	/**
	 * indexOf uses equals, which compares ids derived from titles. An item with a matching title
	 * is merged into the existing entry, which then refreshes its views. Otherwise it is appended,
	 * and only a ListConnector is told to refresh.
	 */
	public static <T extends Model> void mergeAdd(List<T> list, T m) {
		int i = list.indexOf(m);
		if (i >= 0) {
			list.get(i).merge(m);
			list.get(i).updateView();
		} else {
			list.add(m);
			if (list instanceof ListConnector)
				((ListConnector) list).notifyAdapter();
		}
	}

	public boolean isFixedGroup(int id) {
		return false;
	}
	
	/**
	 * Installs the custom action layout, hides home, and binds the custom view as a top-level view
	 * of this model.
	 */
	public void setActionBar(ActionBar actionBar,int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.w("ERR:", "ACTIONBAR:" + Ut.getResName(getActionLayout(id)));
			actionBar.setCustomView(getActionLayout(id));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			getData(actionBar.getCustomView(),-1);
		}
	}

	/**
	 * A view named "back" gets touch feedback and finishes its activity when clicked; null is
	 * ignored.
	 */
	public void back(View v) {
		if(v==null)return;
		Util.touchAlpha(v);
		v.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity(v).finish();
			}
			
		});
	}

	/**
	 * The default value's class decides the conversion. A String value for a non-String default is
	 * converted with Util.toPrimitive or parsed as JSON by Util.parser. A missing key or a failed
	 * conversion returns the default.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(HashMap map, String key, T type) {
		try {
			Object el = map.get(key);
			if (el == null)
				return type;
			final Class<?> cls = type.getClass();
			if (el instanceof String && cls != String.class)
				return Util.isPrimitive(cls) ? (T) Util.toPrimitive(
						el.toString(), cls) : (T) Util.parser().fromJson(
						el.toString(), cls);
			return (T) el;
		} catch (Exception e) {
		}
		return type;
	}
	
	/**
	 * A view named "app_info" shows "v" plus the package's versionName, or just "v" when that
	 * cannot be read.
	 */
	public CharSequence getapp_info(View view){
		String version = ""; 
        try {
            PackageInfo pInfo = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        return "v"+version;
	}

	/**
	 * A view named "account_id" shows the current profile's ids joined by Ut.notNull, followed by
	 * the version line.
	 */
	public CharSequence getaccount_id(View view){
		Profile profile = Profile.getCurrent();
		return "Account ID : "+Ut.notNull(new String[] { profile.profile_id,
				profile.sub_id,profile.s_id })+"\n"+getapp_info(view);
	}

	/**
	 * Merges any cached instance for id straight away, then requests fresh data asynchronously. A
	 * non-null result is merged, cached under id and used to refresh this model's views. The
	 * method returns before the request finishes.
	 */
	public <U extends Model> Model updateData(Context context,
			Request<U> req, final String id) {
		if(id!=null){
			U m = Util.getInstance(req.cls, id);
			if(m!=null){
				merge(m);
			}
		}
		req.requestAsync(context, new Util.ReturnInterface<U>(){

			@Override
			public void get(U o) {
				if(o!=null){
					merge(o);
					Util.setInstance(o, id);
					updateView();
				}
			}}, 1);
		return this;
	}
	
	/**
	 * Round-trips the object through in-memory serialization, so transient state such as views,
	 * listeners and parent is not copied. If that fails, a new instance is merged from this one,
	 * which shares field references. If the class has no usable no-argument constructor, this
	 * object itself is returned.
	 */
	public Model deepCopy(){
		Model m;
		try{
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.flush();
			out.close();
			ObjectInputStream in = new ObjectInputStream(bos.getInputStream());
			m = (Model) in.readObject();
		}catch(Exception e){
			try{
				m = getClass().newInstance();
			}catch(Exception e1){
				return this;
			}
			try{
				m.merge(this);
			}catch(Exception e1){}
		}
		return m;
	}
	/**
	 * Object.clone makes a shallow copy with the same field references. Its fallback is the same
	 * as deepCopy's.
	 */
	public Model copy(){
		Model m;
		try{
			m = (Model) clone();
		}catch(Exception e){
			try{
				m = getClass().newInstance();
			}catch(Exception e1){
				return this;
			}
			try{
				m.merge(this);
			}catch(Exception e1){}
		}
		return m;
	}

	/**
	 * The request code is a random int from 0 to 32766, which fits the 16 bits FragmentActivity
	 * allows. The OnActivityResult callback passes a result on only when its request code matches.
	 */
	public static void startActivityForResult(Context context, Intent intent,final Util.Duet<Integer,Intent> result) {
		int resultcode = (int) (Short.MAX_VALUE * Math.random());
		getActivity(context).startActivityForResult(intent, resultcode);
		final int code = resultcode;
		new OnActivityResult(context) {

			@Override
			protected void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				if(requestCode==code){
					if(result!=null)
						result.get(resultCode, data);
				}
			}
			
		};
	}

	/**
	 * Tells the parent model, if any, that this child changed; id is passed through as given.
	 */
	public void childUpdate(int id) {
		if(parent!=null){
			parent.onChildUpdate(this, id);
		}
	}

	public void onChildUpdate(Model m, int id) {
	}

	/**
	 * For an EditText, focus clears the text. Back with text present clears it, runs search("")
	 * and consumes the key. Every text change calls search with the new text.
	 */
	public void filters(final View v) {
		if(v instanceof EditText){
			final EditText search = (EditText) v;
			search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus)
						search.setText("");
				}
			});
			search.setOnKeyListener(new View.OnKeyListener() {

	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                if (search.isFocused())
	                    if (keyCode == KeyEvent.KEYCODE_BACK) {
	                        if (event.getAction() == KeyEvent.ACTION_DOWN) 
	                        	if(search.getText().toString().length()>0){
	                        		search.setText("");
	                        		search("");
	                        		return true;
	                        	}
	                    }
	                return false;
	            }
	        });
			search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence v, int arg1, int arg2, int arg3) {
					search(v+"");
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
		}
	}

	protected void search(String query) {
		
	}

	/**
	 * Binds the layout as a top-level view and shows it under the anchor as a focusable popup that
	 * closes on outside touch. showAsPopUp2 builds the same popup without showing it.
	 */
	public PopupWindow showAsPopUp(final View v,
			int layout) {
		LayoutInflater inflater = LayoutInflater
				.from(v.getContext());
		View popupView = inflater.inflate(layout, null);
		getData(popupView, -1);
		PopupWindow popupWindow = new PopupWindow(
			popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow
	    .setBackgroundDrawable(new BitmapDrawable());
		popupWindow
	    .setOutsideTouchable(true);
		popupWindow
	    .showAsDropDown(v);
		return popupWindow;
	}

	public PopupWindow showAsPopUp2(final View v,
			int layout) {
		LayoutInflater inflater = LayoutInflater
				.from(v.getContext());
		View popupView = inflater.inflate(layout, null);
		getData(popupView, -1);
		PopupWindow popupWindow = new PopupWindow(
			popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow
	    .setBackgroundDrawable(new BitmapDrawable());
		popupWindow
	    .setOutsideTouchable(true);
		return popupWindow;
	}

	/**
	 * Opens the drawer when the view is clicked, but only if the view sits directly inside a
	 * BottomDrawerLayout.
	 */
	public void bottom_drawer(View v) {
		if(v.getParent() instanceof BottomDrawerLayout){
			v.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((BottomDrawerLayout) v.getParent()).openDrawer();
				}
				
			});
		}
	}

	public void onSave(){
	}

	public void onStart(View view) {
	}

	public void onClose() {
	}

	/**
	 * Called from setCurrentDialog's dismiss listener with result 0.
	 */
	public boolean onFinish(Context c, int result) {
		return false;
	}

	protected Object updateURL() {
		return null;
	}

	public int getActionLayout(int id) {
		return R.layout.action_bar_menu;
	}

	public boolean createActionMode(ActionMode mode, android.view.Menu menu, Context context) {
		return false;
	}

	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater, Context context, int id) {
	}

	public boolean onOptionsItemSelected(MenuItem item, View view) {
		return false;
	}

	public void onImageCreated(Bitmap bitmap) {
	}

	public int pagerLayout(ViewPager pager) {
		return R.layout.icon;
	}

	protected void saveComplete(String result) {
	}

	/**
	 * Gives radio-button behavior to buttons that are not in one RadioGroup. The checked button
	 * also stops being clickable, so clicking it again cannot change the selection.
	 */
	private static class Click implements View.OnClickListener {

		private List<RadioButton> list = new ArrayList<RadioButton>();

		public void add(RadioButton button) {
			list.add(button);
		}

		@Override
		public void onClick(View view) {
			// only the clicked button stays checked
			for (RadioButton button : list) {
				if (button == view) {
					button.setChecked(true);
					button.setClickable(false);
				} else {
					button.setChecked(false);
					button.setClickable(true);
				}
			}
		}
	}

}
