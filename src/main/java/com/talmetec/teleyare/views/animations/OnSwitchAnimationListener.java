package com.talmetec.teleyare.views.animations;

import android.view.View;

/**
 * Called once, halfway through a switch animation, to put the new content on the view.
 */
public interface OnSwitchAnimationListener {
    void onSwitch(View view);
}
