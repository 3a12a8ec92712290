/*
 * Stand-in for com.adroitandroid.chipcloud.ChipCloud, which no registry serves: a view group that
 * lays its chips out in rows that wrap at its width. In MULTI mode (the default) a tap on a chip
 * toggles it and tells the ChipListener; in NONE mode chips do not toggle.
 */
package com.adroitandroid.chipcloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChipCloud extends ViewGroup {
    private static final int UNSELECTED_COLOR = 0xFFE0E0E0;
    private static final int SELECTED_COLOR = 0xFF3F51B5;

    public enum Mode {
        MULTI, NONE
    }

    private Mode mode = Mode.MULTI;
    private ChipListener chipListener;
    private final int gap;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = dp(6);
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setChipListener(ChipListener chipListener) {
        this.chipListener = chipListener;
    }

    public void addChip(String label) {
        TextView chip = new TextView(getContext());
        chip.setText(label);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        chip.setBackground(background);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == Mode.NONE) return;
                boolean selected = !v.isSelected();
                show((TextView) v, selected);
                if (chipListener == null) return;
                if (selected) chipListener.chipSelected(indexOfChild(v));
                else chipListener.chipDeselected(indexOfChild(v));
            }
        });
        show(chip, false);
        addView(chip);
    }

    /** Marks the chip at index as selected without telling the listener. */
    public void setSelectedChip(int index) {
        show((TextView) getChildAt(index), true);
    }

    private void show(TextView chip, boolean selected) {
        chip.setSelected(selected);
        ((GradientDrawable) chip.getBackground()).setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        chip.setTextColor(selected ? Color.WHITE : Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = maxWidth == Integer.MAX_VALUE
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            usedWidth = Math.max(usedWidth, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
