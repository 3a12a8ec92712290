package com.bi;

import android.view.View;
import android.view.ViewGroup;

/**
 * Fades the children of a view group in and slides them up, one after another, as soon as it is
 * constructed.
 */
public class AnimateOnResume {
    private static final long DURATION = 300;
    private static final long STAGGER = 60;
    private static final int OFFSET_DP = 24;

    public AnimateOnResume(ViewGroup group) {
        float offset = OFFSET_DP * group.getResources().getDisplayMetrics().density;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Each child ends at the alpha it had, so views meant to be translucent stay so.
            float alpha = child.getAlpha();
            child.setAlpha(0f);
            child.setTranslationY(offset);
            child.animate().alpha(alpha).translationY(0f).setStartDelay(i * STAGGER).setDuration(DURATION);
        }
    }
}
