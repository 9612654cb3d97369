/*
 * Signs out from SettingsActivity with no server. The signed-in state is written straight into
 * Social, the sign-out button and then the dialog's positive button are clicked, and the test
 * checks that the user is a guest, that the uuid and name are cleared, and that home is started
 * with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void signingOutMakesTheUserAGuestAndRestartsHome() {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        // These setters alone make the state signed in, which is why no server rule is needed
        // here.
        social.setAutoLoginStatus(true); // signed in as Ali (stubs/server/data.json)
        social.setUserUuId("c0b97f14-dba5-11e5-a");
        social.setName("Ali");
        // the drawer's settings item starts it so
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.btnSignOut).performClick();
        assertFalse(social.isGuestMode()); // nothing happens before the confirmation
        // The sign-out takes effect only through the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        assertTrue(social.isGuestMode());
        // The cleared values are empty strings, not null.
        assertEquals("", social.getUserUuid());
        assertEquals("", social.getName());
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(RecentActionsActivity.class.getName(), home.getComponent().getClassName());
        // Masking with the flag checks that CLEAR_TASK is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
