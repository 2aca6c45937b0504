/*
 * Base for the loading views. Subclasses pass the end value, period and repeat mode, then read the
 * protected value in onDraw. On each frame the animator stores the new value and invalidates, so
 * onDraw runs with it.
 */
package com.rendavik.newmultplugin.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading animation that redraws with a value the animator moves from 0 to maxValue, over and
 * over, while it runs.
 */
abstract class LoadingAnimView extends View {
    private final float maxValue;
    private final long duration;
    private final int repeatMode;
    private ValueAnimator animator;
    protected float value;

    LoadingAnimView(Context context, AttributeSet attrs, float maxValue, long duration, int repeatMode) {
        super(context, attrs);
        this.maxValue = maxValue;
        this.duration = duration;
        this.repeatMode = repeatMode;
    }

    public void startAnim() {
        // Stopping first means two startAnim calls leave one animator running, not two fighting
        // over value.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, maxValue);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(repeatMode);
        animator.addUpdateListener(a -> {
            value = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        // Does nothing when no animator runs. value keeps its last number, so the view stays drawn
        // where it stopped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
