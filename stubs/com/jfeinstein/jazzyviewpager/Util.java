/*
 * Stand-in for com.jfeinstein.jazzyviewpager.Util of JazzyViewPager, which no registry serves:
 * dpToPx converts density-independent pixels to pixels with the display metrics.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

    public static int dpToPx(Resources res, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }
}
