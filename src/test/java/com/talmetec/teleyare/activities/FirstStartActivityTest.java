/*
 * Starts FirstStartActivity through its static starter with request code 845, as the splash would,
 * and checks that the start button finishes it with result code 51621.
 */
package com.talmetec.teleyare.activities;

import com.talmetec.teleyare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {

    @Test
    public void theStartButtonEndsTheIntroductionWith51621() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        FirstStartActivity.startActivityForResult(splash, 845);
        // Building from the intent that the splash's shadow recorded gives the activity exactly
        // what the static starter put in.
        FirstStartActivity intro = Robolectric.buildActivity(FirstStartActivity.class,
                shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();

        intro.findViewById(R.id.btnStart).performClick();

        assertEquals(51621, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }
}
