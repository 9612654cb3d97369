/*
 * Follows both branches of LoginActivity after the phone number is sent. A phone the server knows
 * leads to code verification, then a finished login with result 200 and a signed-in state, which
 * signOut turns back into guest mode. An unknown phone leads to SignUpActivity with the number
 * stored and the new-user flag set. A successful sign-up result then makes login start
 * RecentActionsActivity.
 */
package com.talmetec.teleyare.activities;

import android.widget.EditText;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aKnownUserLogsInAndTheFirstRunGoesOnAsThatUserUntilSignOut() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        Social.getInstance(splash).installApp(); // as the splash does on a first run
        // Opened with true and request code 900. The second test uses the drawer's false form
        // instead.
        LoginActivity.startActivityForResult(splash, true, 900);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();

        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("09120000001");
        login.findViewById(R.id.btnLogin).performClick();
        // runUntil returns the recorded start as soon as it exists. Null means the server's reply
        // has not yet led login to open verification.
        ShadowActivity.IntentForResult toVerification = runUntil(() -> shadowOf(login).getNextStartedActivityForResult());
        CodeVerificationActivity verification = Robolectric.buildActivity(CodeVerificationActivity.class,
                toVerification.intent).setup().get();
        // The code is read from the server for this number. Setting the text is enough here, since
        // the test clicks nothing and only waits for the activity to finish.
        verification.etVerificationCode.setText(standIn.server.verificationCode("09120000001"));
        runUntil(verification::isFinishing);
        // The verification result is passed back to login by hand, with no data intent.
        shadowOf(login).receiveResult(toVerification.intent, shadowOf(verification).getResultCode(), null);

        // After a successful verification, login finishes with result 200.
        assertEquals(200, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertFalse(Social.getInstance(login).isGuestMode());

        Social.getInstance(login).signOut(login, false);
        assertTrue(Social.getInstance(login).isGuestMode());
    }

    @Test
    public void anUnknownPhoneSignsUpAndTheVerifiedSignUpRestartsHomeFromTheDrawer() throws Exception {
        RecentActionsActivity home = Robolectric.buildActivity(RecentActionsActivity.class).get();
        LoginActivity.startActivity(home, false); // the guest drawer's "login or sign up"
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();

        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("09127777777");
        login.findViewById(R.id.btnLogin).performClick();
        // Login waits for the server's answer on the phone before choosing the next screen.
        ShadowActivity.IntentForResult toSignUp = runUntil(() -> shadowOf(login).getNextStartedActivityForResult());
        assertEquals(SignUpActivity.class.getName(), toSignUp.intent.getComponent().getClassName());
        // The phone number and the new-user flag are stored before sign-up opens.
        assertEquals("09127777777", Social.getInstance(login).getPhoneNumber());
        assertTrue(Social.getInstance(login).isNewRegisteredUser());

        // Returning RESULT_AUTHENTICATE_SUCCESSFULLY from sign-up makes login open home.
        shadowOf(login).receiveResult(toSignUp.intent, CodeVerificationActivity.RESULT_AUTHENTICATE_SUCCESSFULLY, null);
        assertEquals(RecentActionsActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
