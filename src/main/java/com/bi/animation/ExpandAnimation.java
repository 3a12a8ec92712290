/*
 * Slides a view in or out by animating its bottom margin between minus its height and zero, then
 * leaves the margin at zero. The view is made visible at construction, and when hiding it is set
 * to GONE once the animation reaches its end. The view's layout params must be
 * LinearLayout.LayoutParams, and its height is read in the constructor, so the view must already
 * be measured.
 */
package com.bi.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation {
    private int mMarginStart;
    private int mMarginEnd;
    private boolean mIsVisibleAfter = false;
    private boolean mWasEndedAlready = false;
    private boolean startAnimating = false;
    private View mAnimatedView;
    private LinearLayout.LayoutParams mViewLayoutParams;

    public ExpandAnimation(View view, int duration, boolean fromBottom) {

        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        mIsVisibleAfter = fromBottom;
        view.setVisibility(View.VISIBLE);
        startAnimating = true;
        if (fromBottom) {
            mMarginStart = -view.getHeight();
            mMarginEnd = 0;
        } else {
            mMarginStart = 0;
            mMarginEnd = -view.getHeight();
        }

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        if (!startAnimating) return;
        if (interpolatedTime < 1.0f) {

            // Calculating the new bottom margin, and setting it
            mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            // Invalidating the layout, making us seeing the changes we made
            mAnimatedView.requestLayout();

            // Making sure we didn't run the ending before
        } else if (!mWasEndedAlready) {
            // The end branch runs once even if the final frame is applied again.
            mWasEndedAlready = true;
            if (!mIsVisibleAfter) mAnimatedView.setVisibility(View.GONE);
            else mAnimatedView.setVisibility(View.VISIBLE);
            mViewLayoutParams.bottomMargin = 0;
            mAnimatedView.requestLayout();
        }
    }
}
