/*
 * Checks the sign-up path from request to return. makeRequest sends the new user's details to the
 * rule's server, and the fragment then starts code verification for a result, passing the phone
 * number. A success result from there must finish the sign-up screen with the same code. The
 * result is fed back by hand with receiveResult.
 */
package com.talmetec.teleyare.fragments;

import com.talmetec.teleyare.activities.CodeVerificationActivity;
import com.talmetec.teleyare.activities.SignUpActivity;
import com.talmetec.teleyare.activities.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theNewUsersPhoneIsVerifiedAndTheSuccessGoesBackToTheCaller() throws Exception {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        SignUpFragment fragment = (SignUpFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SignUpFragment.class.getSimpleName());

        // Of these arguments, only the phone number is checked, on the started intent.
        fragment.makeRequest(fragment.getView(), "09121234567", "Ali", "Rezaei", "", 1);
        // runUntil returns the for-result intent once the fragment has queued it after the
        // request.
        ShadowActivity.IntentForResult started = runUntil(() -> shadowOf(activity).getNextStartedActivityForResult());

        assertEquals(CodeVerificationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("09121234567", started.intent.getStringExtra("EXTRA_PHONE_NUMBER"));

        shadowOf(activity).receiveResult(started.intent, CodeVerificationActivity.RESULT_AUTHENTICATE_SUCCESSFULLY, null);
        // The success code must be passed on unchanged as this activity's own result.
        assertTrue(activity.isFinishing());
        assertEquals(CodeVerificationActivity.RESULT_AUTHENTICATE_SUCCESSFULLY, shadowOf(activity).getResultCode());
    }
}
