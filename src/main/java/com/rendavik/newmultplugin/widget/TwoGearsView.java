/*
 * Draws a square half as wide as the view's shorter side and turns it a full circle every 1.2
 * seconds, starting again at 0 each time.
 */
package com.rendavik.newmultplugin.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Loading animation: a blue square that turns while it runs.
 */
public class TwoGearsView extends LoadingAnimView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoGearsView(Context context, AttributeSet attrs) {
        super(context, attrs, 360f, 1200, ValueAnimator.RESTART);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = Math.min(getWidth(), getHeight()) / 2f;
        // The rotation is about (half, half), the centre of the square region, and the rect spans
        // half/2 to 3·half/2, so it turns in place. With a 100-pixel side, half is 50 and the
        // square runs from 25 to 75.
        canvas.rotate(value, half, half);
        canvas.drawRect(half / 2, half / 2, half * 3 / 2, half * 3 / 2, paint);
    }
}
