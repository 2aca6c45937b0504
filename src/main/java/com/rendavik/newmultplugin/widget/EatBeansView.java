/*
 * Draws a pie wedge in a square as wide as the view's shorter side, using the animation value as
 * half the mouth's angle.
 */
package com.rendavik.newmultplugin.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Loading animation: an orange disc whose mouth opens and closes while it runs.
 */
public class EatBeansView extends LoadingAnimView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EatBeansView(Context context, AttributeSet attrs) {
        super(context, attrs, 45f, 400, ValueAnimator.REVERSE);
        paint.setColor(0xFFFF9800);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The arc starts value degrees past 3 o'clock and sweeps 360 − 2·value, leaving a gap of
        // 2·value centred on the right. At value 45 the mouth is 90° wide, and at 0 it is shut.
        canvas.drawArc(0, 0, size, size, value, 360 - 2 * value, true, paint);
    }
}
