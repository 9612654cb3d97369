/*
 * Checks that Switch3DRotateAnimation calls onSwitch exactly once during its run, by stepping the
 * animation it sets on the view with explicit times.
 */
package com.talmetec.teleyare.views.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SwitchAnimationAdapterTest {

    private int mSwitches;

    @Test
    public void switchesOnceHalfwayAfterTheDelay() {
        View view = new View(RuntimeEnvironment.getApplication());
        new Switch3DRotateAnimation(view, 200, new OnSwitchAnimationListener() {
            @Override
            public void onSwitch(View v) {
                mSwitches++;
            }
        }).setStartTime(1000).start();
        Animation animation = view.getAnimation();
        Transformation t = new Transformation();

        animation.getTransformation(5000, t);
        animation.getTransformation(6080, t);
        assertEquals(0, mSwitches);
        // No switch at 5000 or 6080 but one by 6120, and the call at 6200 adds none: the switch
        // fires once, between 6080 and 6120 milliseconds.
        animation.getTransformation(6120, t);
        animation.getTransformation(6200, t);
        assertEquals(1, mSwitches);
    }
}
