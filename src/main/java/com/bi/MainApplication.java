package com.bi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valdevel.ipos.R;

/**
 * Base Application: keeps the application context, the intent the app starts with and the theme
 * color for static use, sets up the image loader, and restarts the app.
 */
public class MainApplication extends Application {
    public static MainApplication baseContext;
    public static Intent mStartActivity;
    public static int THEME_COLOR;

    @Override
    public void onCreate() {
        super.onCreate();
        baseContext = this;
        THEME_COLOR = getResources().getColor(R.color.theme_color);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Intent getmStartActivity() {
        return mStartActivity;
    }

    /**
     * Starts the start intent in a new task that replaces the old one, then finishes a. The
     * process keeps running.
     */
    public static void restart(Activity a) {
        Intent intent = new Intent(getmStartActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        baseContext.startActivity(intent);
        a.finish();
    }

    /**
     * Kills the process and starts the start intent in a new one.
     */
    public static void restartHard() {
        ProcessPhoenix.triggerRebirth(baseContext, getmStartActivity());
    }

    /**
     * The application label.
     */
    public static String getName() {
        return baseContext.getApplicationInfo().loadLabel(baseContext.getPackageManager()).toString();
    }

    /**
     * Called by a subclass once the app is set up; does nothing here.
     */
    public void connected() {
    }
}
