/*
 * Hosts one fragment per activity, chosen by the class name in the "fragment" intent extra, and
 * applies locale, theme, orientation, fullscreen and font settings around it. The static
 * initFragment helpers build the intent, play a slide transition and start the activity. onCreate
 * then instantiates the named fragment, passing the whole extras bundle as its arguments, or falls
 * back to a plain frame layout. Lifecycle callbacks broadcast focus changes and activity results
 * through SimpleReceiver, and the static current field tracks the running instance. Touch dispatch
 * fires one-shot outside-touch callbacks and hides the keyboard when a tap leaves the focused text
 * field.
 */
package com.bi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.fragment.ModelFragment;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.LocaleHelper;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class SingleModeActivity extends AppCompatActivity {
    public static final String THEME = "theme";
    public static final String ORIENTATION = "orientation";
    public static final String USE_PROGRESS = "useProgress";
    /**
     * Created in onCreate only when the USE_PROGRESS extra is present, and handed to ListConnector
     * on every resume, so ListConnector receives null when the extra was absent.
     */
    protected ListConnector.UpdateListener listListener;
    /**
     * While title is non-null, setTitle sends incoming text to the action bar subtitle instead,
     * and drops it once subtitle is non-null as well.
     */
    protected String subtitle, title;
    /**
     * Set to whichever instance last ran onCreate or onResume, and returned by getActivity.
     */
    public static SingleModeActivity current;
    /**
     * isactive is true between onStart and onStop; isStarted stops start() from requesting the
     * window features a second time.
     */
    public boolean isactive = false, isStarted = false;
    /**
     * Shared by all instances: each view maps to a callback that fires once, on the first touch
     * outside that view, and is then removed; weak keys let views that are no longer used be
     * garbage collected.
     */
    public static WeakHashMap<View, Util.ReturnInterface<MotionEvent>> touchOutside = new WeakHashMap<>();
    public static boolean block = false;
    /**
     * Fragment built from the "fragment" extra, or null when the activity shows activity_frame
     * instead.
     */
    public Fragment frag;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        try {
            Log.v("onActivityResult:1:", request + ":" + result + ":" + getClass().getName());
            // Substitutes an empty intent when the result came back without data, so the request
            // and result codes can still be attached for receivers.
            if (data == null) data = new Intent();
            data.putExtra("REQUEST_CODE", request);
            data.putExtra("RESULT_CODE", result);
            SimpleReceiver.broadcast(this, "onActivityResult", data);
        } catch (Exception e) {
            Log.w("onActivityResult:", Log.getStackTraceString(e));
        }
    }

    @Override
    public String toString() {
        if (frag != null) return frag.toString();
        else return super.toString();
    }

    /**
     * Runs once per instance. Window features must be requested before any content is set, which
     * is why onCreate calls this before adding the fragment or calling setContentView. Tablets get
     * sensor landscape and other devices sensor portrait; an ORIENTATION extra can override this
     * afterwards.
     */
    public void start() {
        if (!isStarted) {
            isStarted = true;
            setRequestedOrientation(Ut.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            requestWindowFeature(Window.FEATURE_PROGRESS);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the stored "lang" setting, defaulting to "en", and wraps the base context through
        // LocaleHelper so that resources resolve in that language.
        String language = Ut.getString("lang");
        if (language == null) language = "en";
        super.attachBaseContext(LocaleHelper.onAttach(newBase, language));
    }

    @Override
    public void onCreate(Bundle arg0) {
        // Passes null instead of arg0, so the framework restores no saved fragment state; the
        // fragment is rebuilt from the intent extras every time.
        super.onCreate(null);
        if (isFinishing()) return;
        try {
            current = this;
            start();
            Bundle args = getIntent().getExtras();
            if (args != null) {
                // The theme extra is applied before any content is inflated, so the views that
                // follow are created with it.
                if (args.containsKey(THEME)) setTheme(args.getInt(THEME));
                if (args.containsKey(ORIENTATION))
                    setRequestedOrientation(args.getInt(ORIENTATION));
            }
            Ut.toggleFullscreen(this, true);
            if (args != null) {
                if (args.containsKey("fragment")) {
                    // Instantiated by class name with the entire extras bundle as its arguments,
                    // including the "fragment" key and any theme, orientation or progress keys.
                    frag = Fragment.instantiate(this, args.getString("fragment"));
                    frag.setArguments(args);
                }
                if (args.containsKey(USE_PROGRESS)) {
                    listListener = new ListConnector.UpdateListener() {
                        @Override
                        public void updateStarted() {
                            setProgressBarIndeterminateVisibility(true);
                        }

                        @Override
                        public void updateFinished() {
                            setProgressBarIndeterminateVisibility(false);
                        }
                    };
                }
            }
            // The fragment goes straight into the window's content view; without a fragment, the
            // activity_frame layout is shown.
            if (frag != null) getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
            else setContentView(R.layout.activity_frame);
            if (Util.defaultFont != null) {
                final ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
                // Deferred by 0x21 (33) ms instead of running at once, because the fragment
                // transaction above is committed asynchronously and its views do not exist yet at
                // this point.
                mContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Util.setAppFont(mContainer, Util.defaultFont);
                    }
                }, 0x21);
            }
        } catch (Exception e) {
            // Any setup failure is logged, reported through App.logException and handled by
            // recreating the activity.
            Log.w("ERR:", Log.getStackTraceString(e));
            App.logException(e);
            restart();
        }
    }

    public void restart() {
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button calls finish(), which a ModelFragment can still cancel.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        try {
            current = this;
            // Registers this activity's progress listener, or null when USE_PROGRESS was absent.
            ListConnector.setUpdateListener(listListener);
            // Paired with the false broadcast in onPause, so receivers can tell whether an
            // activity of this kind is in the foreground.
            SimpleReceiver.broadcast(this, "ACT_FOCUS", true);
            super.onResume();
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
            App.logException(e);
            restart();
        }
        try {
            // Wrapped in its own try block, so a styling failure is only logged and does not
            // recreate the activity.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
                // Lets a ModelFragment adjust the action bar after the theme colour has been
                // applied.
                if (frag != null && frag instanceof ModelFragment) {
                    ((ModelFragment) frag).setActionBar();
                }
            }
        }catch (Exception e) {
            Log.w("ERR:",Log.getStackTraceString(e));
            App.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        Log.w("OnB:1:", getCurrentFragment() + "");
        // A fragment in the container that implements FragmentActivityExtension gets the back
        // press first; if it returns true, the press is consumed.
        if (FragmentActivityExtension.class.isInstance(getCurrentFragment()) && ((FragmentActivityExtension) getCurrentFragment()).onBackPressed()) return;
        super.onBackPressed();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SimpleReceiver.broadcast(this, "ACT_FOCUS", false);
    }

    /**
     * Returns the instance that was last created or resumed, or null if none has been created yet.
     */
    public static SingleModeActivity getActivity() {
        return current;
    }

    @Override
    public void finish() {
        // A ModelFragment whose onBackPressed returns true stops the finish, and this also applies
        // to the up button; Model.clearMemory runs only when finishing goes ahead.
        if (frag instanceof ModelFragment && ((ModelFragment) frag).onBackPressed()) return;
        super.finish();
        Model.clearMemory(this);
    }

    public static void setTransition(Activity activity) {
        setTransition(activity, true);
    }

    /**
     * When fragment is true, slide_in and slide_out are used; when false, the slide_in2 and
     * slide_out2 pair is used.
     */
    public static void setTransition(Activity activity, boolean fragment) {
        if (fragment) activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        else activity.overridePendingTransition(R.anim.slide_in2, R.anim.slide_out2);
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        if (title == null) {
            if (getSupportActionBar() != null) {
                View cv = getSupportActionBar().getCustomView();
                if (cv != null) {
                    // A custom action bar view that contains an R.id.title text view also receives
                    // the title, in addition to the standard action bar title.
                    TextView tv = ((TextView) cv.findViewById(R.id.title));
                    if (tv != null) tv.setText(charSequence);
                }
                getSupportActionBar().setTitle(charSequence);
            } else super.setTitle(charSequence);
        } else if (subtitle == null && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(charSequence);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts this activity hosting a new instance of f. It adds the "fragment" key to the caller's
     * own bundle, and activity must be an Activity because it is cast to play the transition.
     */
    public static void initFragment(Context activity, Bundle args, Class<? extends Fragment> f) {
        args.putString("fragment", f.getName());
        Intent intent = new Intent(activity, SingleModeActivity.class).putExtras(args);
        setTransition((Activity) activity);
        activity.startActivity(intent);
    }

    /**
     * Builds the same intent but sets no other arguments, plays no transition and starts nothing;
     * the caller does the rest.
     */
    public static Intent initFragmentIntent(Context activity, Class<? extends Fragment> f) {
        Bundle bundle = new Bundle();
        bundle.putString("fragment", f.getName());
        return new Intent(activity, SingleModeActivity.class).putExtras(bundle);
    }

    /**
     * Only the fragment's class name and arguments travel in the intent; the new activity creates
     * a fresh instance, so any other state held in this fragment object does not carry over.
     */
    public static void initFragment(Context activity, Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) args = new Bundle();
        args.putString("fragment", fragment.getClass().getName());
        Intent intent = new Intent(activity, SingleModeActivity.class).putExtras(args);
        setTransition((Activity) activity);
        activity.startActivity(intent);
    }

    /**
     * Same as the overload above, but launches activity class c with those extras.
     */
    public static void initFragment(Context activity, Fragment fragment, Class c) {
        Bundle args = fragment.getArguments();
        if (args == null) args = new Bundle();
        args.putString("fragment", fragment.getClass().getName());
        Intent intent = new Intent(activity, c).putExtras(args);
        setTransition((Activity) activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onStart() {
        try {
            // If super.onStart fails, the error is logged and the activity recreated; isactive is
            // still set afterwards.
            super.onStart();
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
            App.logException(e);
            restart();
        }
        isactive = true;
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
            App.logException(e);
            restart();
        }
        isactive = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Iterates over a copy of the keys, because matching entries are removed inside the loop
        // and removing from the live key set would break the iteration.
        for (final View v : new ArrayList<>(touchOutside.keySet())) {
            // Every registered view that the touch falls outside of gets its callback with this
            // event and is then unregistered; views that contain the touch stay registered.
            if (!Util.isInside(v, ev.getRawX(), ev.getRawY())) {
                touchOutside.get(v).get(ev);
                touchOutside.remove(v);
            }
        }
        View v = getCurrentFocus();
        // Hide the soft keyboard when touching outside the focused text field
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinates of v's parent so it can be
            // compared with getLeft and getRight. Example: v sits at screen x 100 with left 20,
            // and a touch at raw x 90 gives 90 + 20 - 100 = 10, which is left of 20, so the
            // keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }
        // The event always continues into normal dispatch after these checks, so outside touches
        // are not consumed here.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
