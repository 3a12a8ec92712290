package com.bi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout whose last child is a drawer kept below the bottom edge until openDrawer slides it up.
 * The other children (the content and the handle that opens the drawer) are laid out as in a
 * FrameLayout. A touch outside the open drawer slides it back down.
 */
public class BottomDrawerLayout extends FrameLayout {
    private static final long DURATION = 250;
    private boolean open;

    public BottomDrawerLayout(Context context) {
        super(context);
    }

    public BottomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View getDrawer() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View drawer = getDrawer();
        if (drawer != null)
            drawer.setTranslationY(open ? 0 : getHeight() - drawer.getTop());
    }

    public void openDrawer() {
        View drawer = getDrawer();
        if (drawer != null) {
            open = true;
            drawer.animate().translationY(0).setDuration(DURATION);
        }
    }

    private void closeDrawer() {
        View drawer = getDrawer();
        if (drawer != null) {
            open = false;
            drawer.animate().translationY(getHeight() - drawer.getTop()).setDuration(DURATION);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = getDrawer();
        if (open && drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getY() < drawer.getTop() + drawer.getTranslationY()) {
            closeDrawer();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
