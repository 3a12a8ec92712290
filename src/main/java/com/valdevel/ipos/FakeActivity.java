package com.valdevel.ipos;

public class FakeActivity extends SplashScreen {

    /**
     * Finishes instead of restarting; App starts this activity when the app is the default
     * launcher.
     */
    @Override
    public void restart() {
        finish();
    }
}
