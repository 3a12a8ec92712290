/*
 * Hosts a Model inside a fragment that can be embedded in a page, shown as a dialog or opened as a
 * standalone activity, with the model supplying layout, theme, title, menu and lifecycle
 * callbacks. The static init methods build the fragment, put the model into a small shared LRU
 * keyed by a hash of its class name and id, and store that key, the title and the layout in the
 * arguments. onAttach reads those arguments back and recovers the model from the LRU when the
 * field is null. onCreateView inflates the layout, wrapped in a dialog header or a model frame,
 * and getData binds the model to it; later lifecycle methods forward to the model when one is set.
 */
package com.bi.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bi.AnimateOnResume;
import com.bi.FragmentActivityExtension;
import com.bi.MainApplication;
import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.model.Model;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates Fragment which resource is defined by id and display data using {@link Model}
 */
public class ModelFragment<T extends Model> extends CropIntentFragment implements
        FragmentActivityExtension {
    /**
     * Argument keys written by the init methods and read back in onAttach.
     */
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String LAYOUT = "LAYOUT";
    /**
     * Layout inflated by onCreateView; onAttach overwrites it from the LAYOUT argument when
     * present, otherwise from the recovered model.
     */
    public int layoutres;
    private Model menuModel;
    private Bundle mArguments;
    /**
     * Receiver created in getData for the model's tag; it is replaced on every bind and
     * unregistered in onDestroyView, so at most one is live per fragment.
     */
    private SimpleReceiver<String> tagReceiver;

    /**
     * <i>(internal)</i> must use {@link #init} instead for application to provide persistence to
     * other {@link Activity} {@link Model}/{@link View} reference are stored in static Map
     * 
     * @see #init
     */
    public static final LruCache<Integer, Model> models = new LruCache<Integer, Model>(5);
    // The fragment refers to its model, so it is held weakly too, or no entry would ever clear.
    public static WeakHashMap<Model, WeakReference<ModelFragment>> cache = new WeakHashMap<Model, WeakReference<ModelFragment>>();

    /**
     * Model data to use for displaying the fragment
     */
    protected T data;
    /**
     * Explicit title; when non-null it wins over the model's title and description in onResume and
     * in toString, and it also titles the dialog.
     */
    protected String title;
    /**
     * When true, onStart hides a ViewGroup root and reveals it through AnimateOnResume after the
     * next layout pass.
     */
    public boolean animate;
    /**
     * Child view the model binds into; -1 means the root. It becomes R.id.content only when the
     * custom dialog header is used.
     */
    protected int viewId = -1;
    /**
     * Receivers keyed by action; onAttach registers them with the local broadcast manager and
     * onDetach unregisters and clears them, so entries must exist before attaching.
     */
    protected HashMap<String, BroadcastReceiver> receiver = new HashMap<String, BroadcastReceiver>();
    public List<WeakReference<View>> cv = Ut.synchronizedList();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A view left from an earlier creation is detached from its parent here; every branch
        // below inflates a fresh view, so v matters only for this detach.
        View v = getView();
        View returnView = v;
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }

        // The model learns which fragment hosts it before any binding runs.
        if (data != null) {
            data.setCurrentFragment(this);
        }

        // A positive theme from the model wraps the context so the layout inflates with that
        // theme; 0 or below keeps the host inflater.
        if (data != null && data.getTheme(layoutres) > 0) {
            ContextThemeWrapper cw = new ContextThemeWrapper(getContext(), data.getTheme(layoutres));
            inflater = LayoutInflater.from(cw);
        }

        if (getDialog() != null) {
            getDialog().setTitle(this.title);

            // With both a model and a title, the system title bar is removed; a non-empty title
            // gets the custom header layout, which the model fills at position -1, while an empty
            // title inflates the plain layout with no header.
            if (data != null && this.title != null) {
                // disable show the title
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

                // add custom title
                if (this.title.length() > 0) {
                    returnView = inflater.inflate(R.layout.sherlock_layout, null, false);
                    View header = returnView.findViewById(R.id.header);
                    header.setBackgroundResource(R.color.theme_color);
                    data.getData(header, -1);
                    // The model then binds into the content container rather than the header.
                    viewId = R.id.content;
                    ViewGroup content = (ViewGroup) returnView.findViewById(R.id.content);
                    content.addView(inflater.inflate(layoutres, content, false));
                } else {
                    returnView = inflater.inflate(layoutres, container, false);
                }
            } else {
                returnView = inflater.inflate(layoutres, container, false);
            }
            getData(returnView);

        } else {
            // Embedded path: a positive frame from the model is inflated first and its
            // model_content view receives the layout, giving frame, then model_content, then
            // layoutres; no model or frame 0 inflates the layout directly.
            int frame = data != null ? data.getFrame() : 0;

            if (frame > 0) {
                returnView = inflater.inflate(frame, container, false);
                ViewGroup content = (ViewGroup) returnView.findViewById(R.id.model_content);
                content.addView(inflater.inflate(layoutres, content, false));
            } else {
                returnView = inflater.inflate(layoutres, container, false);
            }
            getData(returnView);
        }

        // The model's onCreate runs only when the fragment is not a dialog.
        if (data != null && getDialog() == null)
            data.onCreate(returnView);

        return returnView;
    }

    /**
     * Lets the model configure the support action bar, only outside a dialog and only when a bar
     * exists.
     */
    public void setActionBar() {
        if (data != null && getDialog() == null && getSupportActionBar() != null) {
            data.setActionBar(getSupportActionBar(), layoutres);
        }
    }

    /**
     * Binds the model at position 0 to the root or the viewId child, asks it for its menu, and,
     * when the model returns a non-empty tag for this layout, listens for a broadcast on that tag
     * that finishes the host activity.
     */
    protected void getData(View returnView) {
        if (data != null) {

            if (viewId > 0) {
                data.getData(returnView.findViewById(viewId), 0);

            } else {
                data.getData(returnView, 0);
            }

            data.getMenu();

            String tag = data.getTag(layoutres); // add event handler
            Log.e("TAG:R:", Util.getResName(layoutres) + ":" + tag);

            if (!Model.isEmpty(tag)) {

                Log.e("TAG:R:0:", Util.getResName(layoutres) + ":" + tag);
                // The previous receiver is unregistered first so recreating the view does not
                // stack receivers on the same tag.
                if (tagReceiver != null)
                    tagReceiver.unregister();
                tagReceiver = new SimpleReceiver<String>(getActivity(), tag) {

                    @Override
                    public void onReceive(String t) {
                        ModelFragment.this.getActivity().finish();
                    }
                };

            }
        }

    }

    @Override
    public String toString() {
        // This string is the fragment-manager tag in show and showDialog: title first, then the
        // model's text, then the default.
        if (title != null) {
            return title;
        } else if (data != null) {
            return data.toString();
        } else
            return super.toString();
    }

    @Override
    public void onDestroyView() {
        // The tag receiver is dropped before the model cleans up the view it was bound to.
        if (tagReceiver != null) {
            tagReceiver.unregister();
            tagReceiver = null;
        }
        if (data != null) {
            data.onDestroy(getView());
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        View v = getView();
        // Outside a dialog the activity title and subtitle come from title or the model; inside a
        // dialog the window is sized instead.
        if (getDialog() == null) {
            if (title != null) {
                setTitle(title);

            } else if (data != null) {

                if (data.getTitle() != null)
                    setTitle(data.getTitle());

                if (data.getDescription() != null)
                    setSubtitle(data.getDescription());
            }
        } else {

            // Dialog width is the screen width minus 10dp; on tablets it is the larger of 350dp
            // and 60% of the screen, so a 1000px screen at density 2 gives max(700, 600) = 700px.
            int width = Util.screenWidth(getActivity()) - Ut.dpTOPx(v.getContext(), 10);

            if (Ut.isTablet(v)) {
                width = Math.max(Ut.dpTOPx(getActivity(), 350),
                        (int) (Util.screenWidth(getActivity()) * 0.6));
            }

            // Height wraps the content and the window behind is dimmed to half.
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            getDialog().getWindow().setAttributes(lp);
            if (data != null)
                data.setUpDialog(getActivity(), getDialog());
            getDialog().show();
        }

        if (data != null)
            data.onResume(getView());

        if (title != null) {
            setTitle(title);

        } else if (data != null) {

            if (data.getTitle() != null)
                setTitle(data.getTitle());

            if (data.getDescription() != null)
                setSubtitle(data.getDescription());
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (data != null)
            data.onStart(getView());

        final View view = getView();
        // The root is hidden until the posted runnable runs after layout; the finally block makes
        // it visible even when the animation throws.
        if (view instanceof ViewGroup && animate) {
            view.setVisibility(View.INVISIBLE);
            view.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        new AnimateOnResume((ViewGroup) view);
                    } catch (Exception e) {
                    } finally {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    /**
     * Since super is not called, nothing is written to outState, so a recreated fragment depends
     * entirely on its arguments and the models cache.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog style is set before super.onCreate so it is in place if the fragment is later
        // shown as a dialog.
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mArguments = getArguments();

        // When data is null, as for a fragment recreated from its arguments, the model is looked
        // up in models by the ID hash; a miss, for example after eviction from the five-entry LRU,
        // calls MainApplication.restart.
        if (data == null && mArguments != null && mArguments.containsKey(ID)) {
            int id = mArguments.getInt(ID);
            data = (T) models.get(id);
            if (data != null) {
                layoutres = data.getLayout();
            } else {
                MainApplication.restart(getActivity());
            }
        }

        if (mArguments != null && mArguments.containsKey(NAME)) {
            this.title = mArguments.getString(NAME);
        }

        if (mArguments != null && mArguments.containsKey(LAYOUT)) {
            this.layoutres = mArguments.getInt(LAYOUT);
        }

        for (Map.Entry<String, BroadcastReceiver> e : this.receiver.entrySet()) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(e.getValue(),
                    new IntentFilter(e.getKey()));
        }

        // The options menu is enabled only when the model reports a menu for this layout.
        if (data != null && data.hasMenu(layoutres)) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onDetach() {
        // Undoes the registrations made in onAttach, then lets the model close.
        super.onDetach();
        for (BroadcastReceiver receiver : this.receiver.values()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        this.receiver.clear();

        if (data != null) {
            data.onClose();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds a fragment for a model keyed by the hashCode of the model's canonical class name, a
     * colon and its id; the model's title must be non-null because toString is called on it.
     */
    public static <T extends Model> ModelFragment<T> init(Context c, final T model) {
        Bundle args = new Bundle();
        int hash = (model.getClass().getCanonicalName() + ":" + model.getId()).hashCode();
        args.putInt(ID, hash);
        args.putString(NAME, model.getTitle().toString());
        args.putInt(LAYOUT, model.getLayout());
        // The model is cached under that key so onAttach can recover it when the data field is
        // empty.
        models.put(hash, model);
        if (model.getTheme(model.getLayout()) > 0) {
            args.putInt("theme", model.getTheme(model.getLayout()));
        }
        ModelFragment f = (ModelFragment) Fragment.instantiate(c, ModelFragment.class.getName());
        f.setArguments(args);
        f.data = model;
        f.title = model.getTitle().toString();

        return f;
    }

    /**
     * Like init(Context, T), but a positive layout replaces the model's layout and name replaces
     * its title; with a null name no NAME argument is stored and title stays null, so onResume
     * falls back to the model's title and description.
     */
    public static <T extends Model> ModelFragment<T> init(Context c, final T model, int layout,
            String name) {
        Bundle args = new Bundle();
        int hash = (model.getClass().getCanonicalName() + ":" + model.getId()).hashCode();
        args.putInt(ID, hash);

        if (name != null) {
            args.putString(NAME, name);
        }

        if (layout > 0) {
            args.putInt(LAYOUT, layout);
        } else {
            args.putInt(LAYOUT, model.getLayout());
        }

        models.put(hash, model);

        if (model.getTheme(layout > 0 ? layout : model.getLayout()) > 0) {
            args.putInt("theme", model.getTheme(layout > 0 ? layout : model.getLayout()));
        }

        ModelFragment f = (ModelFragment) Fragment.instantiate(c, ModelFragment.class.getName());
        f.setArguments(args);
        f.data = model;
        f.title = name;

        return f;
    }

    /**
     * Fragment with no model: only the layout and title are set, so every model callback is
     * skipped and the layout is inflated plainly.
     */
    public static ModelFragment init(Context c, int layout, String name) {
        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putInt(LAYOUT, layout);

        ModelFragment f = (ModelFragment) Fragment.instantiate(c, ModelFragment.class.getName());
        f.setArguments(args);
        f.title = name;
        return f;
    }

    @Override
    protected void onImageReceived(Bitmap image) {
        // The bitmap delivered by the superclass is passed to the model.
        if (data != null)
            data.onImageCreated(image);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (data != null)
            data.onCreateOptionsMenu(menu, inflater, getActivity(), layoutres);

        // After the model fills the menu, each item in group 0 is shown in the action bar when
        // there is room, with a collapsible action view.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getGroupId() == 0) {
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a model, its answer is final; the superclass is consulted only when no model is
        // set.
        if (data != null)
            return data.onOptionsItemSelected(item, getView());

        return super.onOptionsItemSelected(item);
    }

    public void setTitle(CharSequence title) {

        // Only outside a dialog; a dialog gets its title in onCreateView instead.
        if (getActivity() != null && getDialog() == null) {
            getActivity().setTitle(title);
        }
    }

    public void setSubtitle(CharSequence title) {

        if (getActivity() != null && getDialog() == null && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(title);
        }
    }

    public T getData() {
        return data;
    }

    @Override
    public void onPause() {
        if (data != null)
            data.onPause(getView());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (data != null && getView() != null)
            data.onDestroy(getView());
        super.onDestroy();
    }

    /**
     * A FragmentActivity shows this fragment as a dialog tagged with toString(); any other context
     * hosts it through SingleModeActivity.
     */
    public void show(Context activity) {
        if (activity instanceof FragmentActivity) {
            show(((FragmentActivity) activity).getSupportFragmentManager(), this.toString());
        } else {
            SingleModeActivity.initFragment(activity, this);
        }

    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), toString());
    }

    public void closeDialog(Context context) {
        dismiss();
    }

    public void showAsActivity(Context context) {
        SingleModeActivity.initFragment(context, this);
    }

    public void showAsActivity(Context context, Class activity) {
        SingleModeActivity.initFragment(context, this, activity);
    }

    /**
     * Registers a one-shot receiver on the model's class name, a colon and its hashCode; the first
     * result calls onFinish and unregisters. With no model nothing is registered, but the fragment
     * still opens.
     */
    public void showAsActivity(Context activity, final Util.ReturnInterface<T> onFinish) {
        if (data != null)
            new SimpleReceiver<T>(activity, data.getClass().getName() + ":" + data.hashCode()) {

                @Override
                public void onReceive(T t) {
                    onFinish.get(t);
                    unregister();
                }
            };

        SingleModeActivity.initFragment(activity, this);
    }

    /**
     * Same callback registration as showAsActivity, then the same choice between dialog and
     * activity as show(Context).
     */
    public void show(Context activity, final Util.ReturnInterface<T> onFinish) {
        if (data != null)
            new SimpleReceiver<T>(activity, data.getClass().getName() + ":" + data.hashCode()) {

                @Override
                public void onReceive(T t) {
                    onFinish.get(t);
                    unregister();
                }
            };

        if (activity instanceof FragmentActivity) {
            show(((FragmentActivity) activity).getSupportFragmentManager(), this.toString());
        } else {
            SingleModeActivity.initFragment(activity, this);
        }
    }

    /**
     * Returns the fragment last built for an equal model while it is still reachable, otherwise
     * builds one with init and stores it weakly; equality follows the model's equals and hashCode.
     */
    public static <T extends Model> ModelFragment<T> initCached(Context c, final T model) {

        // A present key can still hold a cleared reference, which yields null and a rebuild below.
        ModelFragment<T> frag = cache.containsKey(model) ? cache.get(model).get() : null;
        if (frag != null) {
            return frag;
        }

        frag = init(c, model);
        cache.put(model, new WeakReference<ModelFragment>(frag));
        return frag;
    }

    @Override
    public boolean onBackPressed() {
        if (data != null) {
            // The model decides whether back is consumed; without a model the default handling
            // runs.
            return data.onFinish(getActivity(), layoutres);
        }
        return false;
    }

    /**
     * Stores view if not previously selected
     */
    public void addAnimatedView(View v) {

        // The R.id.selected tag marks the view so repeated calls add it to cv only once.
        if (v.getTag(R.id.selected) == null) {
            v.setTag(R.id.selected, true);
            cv.add(new WeakReference<View>(v));
        }
    }

}
