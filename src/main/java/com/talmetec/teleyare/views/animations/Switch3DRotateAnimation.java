package com.talmetec.teleyare.views.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;

/**
 * The view flips around its vertical axis: it turns edge-on, switches, and turns back to face the
 * user.
 */
public class Switch3DRotateAnimation extends SwitchAnimationAdapter {

    private final Camera mCamera = new Camera();

    public Switch3DRotateAnimation(View view, long durationInMillis, OnSwitchAnimationListener listener) {
        super(view, durationInMillis, listener);
    }

    @Override
    protected void transform(float distance, boolean switched, Transformation t) {
        float centerX = mView.getWidth() / 2f;
        float centerY = mView.getHeight() / 2f;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        // The new face comes in from the other side, so the turn keeps its direction.
        mCamera.rotateY(switched ? -90 * distance : 90 * distance);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
