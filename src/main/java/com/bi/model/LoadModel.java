/*
 * Shows a loading screen while load() runs on a background thread, then posts a completion action
 * to the main thread and closes the screen's activity. The constructors choose that action: show
 * another model as an activity, start an activity class and finish the caller, or run a given
 * Runnable. Most constructors start loading at once; the repeatable variant waits until getData
 * binds a view. The shared progress int is 1 when started, 2..99 from callbacks, 100 on success
 * and negative on failure. The layout reads it through the loading, failed and success getters.
 * load() reports progress through get(), with this object acting as the ReturnInterface.
 */
package com.bi.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bi.Util;
import com.valdevel.ipos.R;

public class LoadModel extends Model implements Util.ReturnInterface<Integer> {


    public static int delay = 300;
    private static final long serialVersionUID = 5578347572747224619L;
    /**
     * Non-null only while a load thread exists; loadStart checks it so at most one thread runs per
     * instance.
     */
    private transient Thread t;
    protected transient Runnable onLoadFinished;
    protected transient int progress = 0;
    private transient int layout = R.layout.load_screen;
    private boolean repeatable;
    /**
     * Set by finish() for a non-repeatable model; after that a completing load counts as failed.
     */
    private transient boolean isFinished;
    /**
     * Taken from the bound view in getData; finish() uses it to close the activity and then clears
     * it.
     */
    protected transient Context ctx;

    /**
     * The Context argument is not stored; ctx is set later by getData.
     */
    public LoadModel(Context ctx) {
        loadStart();
    }

    public LoadModel(Context ctx, int layout) {
        this.layout = layout;
        loadStart();
    }

    public LoadModel(final Context ctx, final Model m) {
        onLoadFinished = new Runnable() {
            @Override
            public void run() {
                m.showAsActivity(ctx);
            }
        };
        loadStart();
    }

    public LoadModel(final Context ctx, final Model m, final int layout, final String title) {
        onLoadFinished = new Runnable() {
            @Override
            public void run() {
                m.showAsActivity(ctx, layout, title);
            }
        };
        loadStart();
    }

    public LoadModel(final Context ctx, final Model m, boolean repeatable) {
        onLoadFinished = new Runnable() {
            @Override
            public void run() {
                m.showAsActivity(ctx);
            }
        };
        this.repeatable = repeatable;
        // A repeatable model does not load here; getData starts a load on every bind instead.
        if(!repeatable)loadStart();
    }

    public LoadModel(final Context ctx, final Class<? extends Activity> next) {
        onLoadFinished = new Runnable() {
            @Override
            public void run() {
                ctx.startActivity(new Intent(ctx, next));
                // After the next activity starts, the launching context is finished when it is an
                // Activity.
                if(ctx instanceof Activity)(((Activity)ctx)).finish();
            }
        };
        loadStart();
    }

    public LoadModel(Context context, Runnable onLoadFinished) {
        this.onLoadFinished = onLoadFinished;
        loadStart();
    }


    @Override
    public int getTheme(int i) {
        return R.style.Theme_AppCompat_Light_NoActionBar;
    }

    ////////////////////////////////////////////////////////
    //
    //  LOAD FUNCTIONS:

    protected boolean load(Util.ReturnInterface<Integer> progress){ return true; }

    @Override
    public boolean getData(View view, int i) {
        // Captures the context for finish() and resets isFinished so a new load can succeed.
        ctx = view.getContext();
        isFinished = false;
        if(repeatable)loadStart();
        return super.getData(view, i);
    }

    @Override
    public void onClose() {
        // A load that completes after this no longer posts the completion action, but finish()
        // still runs.
        onLoadFinished = null;
    }

    public void loadStart() {
        if(t == null){
            progress = 1;
            t = new Thread(){
                @Override
                public void run() {

                    boolean b = false;
                    try{
                        // Waits one second before calling load; an interrupt from onDestroy lands
                        // here or in load and ends up on the failure path.
                        sleep(1000);
                        b = load(LoadModel.this);
                    }catch (Exception e){
                        Log.w("LOAD:", Log.getStackTraceString(e));
                    }
                    // Success needs load to return true and no earlier finish; otherwise progress
                    // becomes -1 and onLoadFailed runs.
                    if(b && !isFinished){
                        Log.v("Load:T:", "" + progress);
                        progress = 100;
                        if(onLoadFinished != null)
                            Util.mainThread.post(onLoadFinished);
                        finish();
                    }else{
                        Log.v("Load:F:", "" + progress);
                        progress = -1;
                        onLoadFailed();
                    }
                    // Clearing t lets clickreload or a later getData start another load.
                    t = null;
                }
            };
            t.start();
        }
    }

    /**
     * Resolves a wrapper context to its Activity, finishes that activity, and drops ctx so a
     * second call does nothing.
     */
    public void finish(){
        if (ctx != null) {
            if (!(ctx instanceof Activity))
                ctx = getActivity(ctx);
            Log.w("LOAD:", "" + ctx + ":" + ctx.getClass());
            if (!repeatable) isFinished = true;
            ((Activity) ctx).finish();
            ctx = null;
        }
    }

    @Override
    public void onDestroy(View view) {
        if(t!=null)t.interrupt();
    }

    protected void onLoadFailed() {
        finish();
    }

    //////////////////////////////////////////////////////////////
    //
    // View Functions:

    public boolean getloading(){return isLoading();}

    public boolean getfailed(){return isFailed();}

    public boolean getsuccess(){return isSuccess();}

    public boolean isSuccess(){return progress >= 100;}

    public boolean isFailed(){return progress < 0;}

    public boolean isLoading(){return progress > 0 && progress < 100;}

    public void setProgress(int p){
        // Shifts reported values into 1..99 so isLoading stays true until the thread sets 100:
        // p=50 gives 51, p=150 gives 99, and p=-5 gives -4 and calls onLoadFailed.
        progress = 1 + Math.min(98, p);
        if(p < 0 )onLoadFailed();
    }

    @Override
    public CharSequence getTitle() {
        return "";
    }

    @Override
    public int getLayout() {
        return layout;
    }

    ////////////////////////////////////////////////////////
    //
    //  LOAD CLICK FUNCTION:

    public void clickreload(View view){
        loadStart();
    }


    ////////////////////////////////////////////////////////
    //
    //  PROGRESS CALLBACK:
    @Override
    public void get(Integer integer) {
        // Called by load() through the ReturnInterface; stores the progress, then refreshes the
        // bound view.
        setProgress(integer);
        updateView();
    }

    ////////////////////////////////////////////////////////
    //
    //  EXTRAS:
    public void indicator(final View view) {
        // Each second it shows one more dot, then wraps: "●", "●●", "●●●", "●", and so on. It
        // reposts itself every second.
        if(view instanceof TextView){
            final TextView tv = (TextView) view;
            final StringBuilder loading = new StringBuilder("●");
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(loading.length() > 3)loading.delete(0, loading.length()-1);
                    tv.setText(loading.toString());
                    loading.append("●");
                    tv.postDelayed(this, 1000);
                }
            }, 1000);
        }
    }

}
