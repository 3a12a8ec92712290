package com.valdevel.ipos;

public class FakeActivity extends SplashScreen {

    /**
     * Finishes instead of restarting; App starts this activity when the app is the default
     * launcher.
     */
    @Override
    public void restart() {
        // finish() keeps the default launcher open, so the activity is finished past it.
        finishAffinity();
    }
}
