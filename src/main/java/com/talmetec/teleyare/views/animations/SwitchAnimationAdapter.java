package com.talmetec.teleyare.views.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Switches a view's content with an animation: the old content goes out, onSwitch puts the new
 * content on the view halfway through, and the new content comes in. This one fades; subclasses
 * give other effects by overriding transform. It runs through View.startAnimation, so
 * View.clearAnimation stops it, and a switch that has not happened yet then never happens.
 */
public class SwitchAnimationAdapter {

    protected final View mView;
    private final long mDuration;
    private final OnSwitchAnimationListener mListener;
    private long mStartOffset;

    public SwitchAnimationAdapter(View view, long durationInMillis, OnSwitchAnimationListener listener) {
        mView = view;
        mDuration = durationInMillis;
        mListener = listener;
    }

    /**
     * Delays the start by the given milliseconds.
     */
    public SwitchAnimationAdapter setStartTime(long delayInMillis) {
        mStartOffset = delayInMillis;
        return this;
    }

    public void start() {
        Animation animation = new Animation() {
            private boolean mSwitched;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!mSwitched && interpolatedTime >= 0.5f) {
                    mSwitched = true;
                    mListener.onSwitch(mView);
                }
                // 0 at both ends, 1 at the switch.
                transform(1 - Math.abs(2 * interpolatedTime - 1), mSwitched, t);
            }
        };
        animation.setDuration(mDuration);
        animation.setStartOffset(mStartOffset);
        mView.startAnimation(animation);
    }

    /**
     * @param distance 0 while the view shows itself as it is, 1 at the switch
     * @param switched false while the old content goes out, true while the new content comes in
     */
    protected void transform(float distance, boolean switched, Transformation t) {
        t.setAlpha(1 - distance);
    }
}
