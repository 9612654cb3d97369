/*
 * Checks that recreating SplashActivity, either during its wait or while the language step is
 * open, never starts that step twice. The test grants both storage permissions, sets up the
 * splash, and recreates it during the wait. It then advances the main looper three seconds and
 * expects exactly one LanguageActivity start. A second recreate while that step is open must add
 * none.
 */
package com.talmetec.teleyare.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void turningTheScreenDuringTheWaitOrTheFirstStepOpensTheFirstStepOnce() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The recreate comes before the looper has run through the one-second wait.
        splash.recreate(); // during the one-second wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Exactly one start, even though two splash instances went through the wait.
        assertEquals(1, m_languageStepsStarted());

        splash.recreate(); // while the language step is open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Zero, because the helper already removed the earlier start from the queue.
        assertEquals(0, m_languageStepsStarted());
    }

    /** How many LanguageActivity starts are recorded since the last call. */
    private int m_languageStepsStarted() {
        // getNextStartedActivity removes each intent it returns, so the loop empties the
        // application's queue. The next call therefore counts only newer starts.
        int count = 0;
        for (Intent next; (next = shadowOf(getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(LanguageActivity.class.getName()))
                count++;
        return count;
    }
}
