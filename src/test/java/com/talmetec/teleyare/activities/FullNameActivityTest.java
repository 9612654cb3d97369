/*
 * Drives the name change from the account screen. It installs the app, signs in by phone number,
 * clicks the user-name button on AccountActivity and builds FullNameActivity from the recorded
 * intent. It then fills name, family and gender, submits, and waits for the activity to finish.
 * The last checks cover both the returned extra and the name the server now reports for the user's
 * uuid, so a local-only save would fail.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullNameActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theNewNameIsSavedForTheSignedInUserAndReturned() throws Exception {
        Social social = Social.getInstance(RuntimeEnvironment.getApplication());
        // installApp comes before the phone number, since it rebuilds the app's folder and tables
        // and would drop values stored earlier.
        social.installApp();
        social.setPhoneNumber("09120000001"); // signed in as Ali (stubs/server/data.json)
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).create().get();
        account.findViewById(R.id.btnUserName).performClick();
        FullNameActivity fullName = Robolectric.buildActivity(FullNameActivity.class,
                shadowOf(account).getNextStartedActivityForResult().intent).setup().get();

        ((EditText) fullName.findViewById(R.id.etName)).setText("Reza");
        ((EditText) fullName.findViewById(R.id.etFamily)).setText("Karimi");
        ((Spinner) fullName.findViewById(R.id.spinnerGender)).setSelection(1);
        fullName.findViewById(R.id.signup_txt_submit).performClick();
        // Submitting sends a request, and the activity finishes only when its reply arrives on the
        // main looper, which runUntil keeps idling.
        runUntil(fullName::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(fullName).getResultCode());
        // The returned name is the first and family names joined by one space.
        assertEquals("Reza Karimi", shadowOf(fullName).getResultIntent().getStringExtra(AccountActivity.EXTRA_FULL_NAME));
        // The read goes to G.BASE_URL_MOBILE_API_v1, which the rule points at the local server, so
        // this sees the stored record and not the app's copy.
        String onServer = IOUtils.toString(new URL(G.BASE_URL_MOBILE_API_v1 + "getUserFullname/c0b97f14-dba5-11e5-a"), "UTF-8");
        assertEquals("Reza Karimi", new JSONObject(onServer).getString("fullname"));
    }
}
