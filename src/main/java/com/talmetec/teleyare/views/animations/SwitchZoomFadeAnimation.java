/*
 * Shrinks the view about its centre after calling the adapter's transform. setScale replaces the
 * matrix, so the scale falls linearly from 1 at distance 0 to 0.5 at distance 1.
 */
package com.talmetec.teleyare.views.animations;

import android.view.View;
import android.view.animation.Transformation;

/**
 * The view shrinks and fades out, switches, then grows and fades back in.
 */
public class SwitchZoomFadeAnimation extends SwitchAnimationAdapter {

    public SwitchZoomFadeAnimation(View view, long durationInMillis, OnSwitchAnimationListener listener) {
        super(view, durationInMillis, listener);
    }

    @Override
    protected void transform(float distance, boolean switched, Transformation t) {
        super.transform(distance, switched, t);
        float scale = 1 - distance / 2;
        t.getMatrix().setScale(scale, scale, mView.getWidth() / 2f, mView.getHeight() / 2f);
    }
}
