package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.content.Intent;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void theNameChangedInFullNameActivityIsShownAndReturned() {
        Social.getInstance(RuntimeEnvironment.getApplication()).installApp(); // my_account
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.btnUserName).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountActivity.EXTRA_FULL_NAME, "Ali Rezaei"));

        assertEquals(AccountActivity.RESULT_FULL_NAME, shadowOf(activity).getResultCode());
        assertEquals("Ali Rezaei", shadowOf(activity).getResultIntent().getStringExtra(AccountActivity.EXTRA_FULL_NAME));
    }
}
