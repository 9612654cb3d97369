package com.talmetec.teleyare.views.animations;

import android.view.View;
import android.view.animation.Transformation;

/**
 * The view turns a half turn while it fades out, switches, and turns the other half while it fades
 * back in.
 */
public class SwitchRotateFadeAnimation extends SwitchAnimationAdapter {

    public SwitchRotateFadeAnimation(View view, long durationInMillis, OnSwitchAnimationListener listener) {
        super(view, durationInMillis, listener);
    }

    @Override
    protected void transform(float distance, boolean switched, Transformation t) {
        super.transform(distance, switched, t);
        float degrees = switched ? 360 - 180 * distance : 180 * distance;
        t.getMatrix().setRotate(degrees, mView.getWidth() / 2f, mView.getHeight() / 2f);
    }
}
