package com.bi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import com.bi.MainApplication;

/**
 * Indeterminate spinner in the theme color: a rotating arc that grows and shrinks. It animates by
 * itself, from the clock, for as long as it is drawn.
 */
public class MaterialProgressDrawable extends Drawable {
    private static final long CYCLE_MS = 5332;
    private static final int SIZE_DP = 40;
    private static final float STROKE_DP = 3f;
    // Per cycle: 4 grow-and-shrink phases and 4 turns. 4 x GROWTH is a whole number of turns too,
    // so the arc is continuous from one cycle to the next.
    private static final int PHASES = 4;
    private static final float MIN_SWEEP = 10f;
    private static final float GROWTH = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final int size;

    public MaterialProgressDrawable(Context context, View parent) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (SIZE_DP * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_DP * density);
        paint.setColor(MainApplication.THEME_COLOR);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = (Math.min(b.width(), b.height()) - paint.getStrokeWidth()) / 2f;
        arc.set(b.exactCenterX() - radius, b.exactCenterY() - radius, b.exactCenterX() + radius, b.exactCenterY() + radius);

        float cycle = SystemClock.uptimeMillis() % CYCLE_MS / (float) CYCLE_MS * PHASES;
        float phase = cycle - (int) cycle;
        float rotation = cycle * 360f;
        // The head runs ahead in the first half of a phase and the tail catches up in the second.
        float tail = phase < .5f ? 0f : GROWTH * (2f * phase - 1f);
        float sweep = MIN_SWEEP + GROWTH * (phase < .5f ? 2f * phase : 2f - 2f * phase);
        canvas.drawArc(arc, rotation + GROWTH * (int) cycle + tail - 90f, sweep, false, paint);
        // Asks for the next frame; the view stops drawing it when it is hidden.
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
