/*
 * Follows the update check from the splash screen into the service. The splash starts MyService
 * with the check action, and the test replays that intent into a service it builds itself. It then
 * polls the static G.updateState until the server's answer is stored. With the installed version
 * at 0, below the server's minimum, the stored state must be the required-update value.
 */
package com.talmetec.teleyare.controllers;

import android.content.Intent;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.SplashActivity;
import com.talmetec.teleyare.activities.StandInServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @After
    public void resetUpdateState() {
        G.updateState = 0; // static: later tests would open UpdateActivity
    }

    @Test
    public void theSplashsUpdateCheckAsksTheServerAndMarksAnUpdateBelowItsMinimumAsRequired() throws Exception {
        // the installed app is older than the server's minimum and latest version (1)
        shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(getApplication().getPackageName()).versionCode = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent check = shadowOf(splash).getNextStartedService();
        assertEquals(MyService.ACTION_CHECK_FOR_UPDATE, check.getAction());

        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Robolectric.buildService(MyService.class, check).create().startCommand(0, 1);

        // The lambda returns null while the state is still 0, which keeps runUntil polling; the
        // first non-zero state ends the wait and is compared.
        assertEquals(UpdateController.UPDATE_STATE_REQUIRE_UPDATE_AVAILABLE, (int) runUntil(() -> G.updateState == 0 ? null : G.updateState));
    }
}
