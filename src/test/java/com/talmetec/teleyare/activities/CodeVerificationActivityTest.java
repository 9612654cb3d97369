/*
 * Checks that once the code-verification screen is recreated, the countdown of the replaced
 * instance stops changing its counter.
 */
package com.talmetec.teleyare.activities;

import android.os.Looper;
import android.widget.TextView;

import com.talmetec.teleyare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeVerificationActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theCountdownOfAScreenTurnedAwayStops() {
        BaseActivity login = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // Started for result with request code 901 and the phone the code was sent to.
        CodeVerificationActivity.startActivityForResult(login, 901, "09120000001"); // as LoginActivity does
        ActivityController<CodeVerificationActivity> verification = Robolectric.buildActivity(CodeVerificationActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup();
        // Two seconds let the countdown tick before its text is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView oldCounter = (TextView) verification.get().findViewById(R.id.main_txt_counter);
        String shown = oldCounter.getText().toString();

        // recreate destroys this instance and builds a new one; oldCounter still points at the
        // first instance's view.
        verification.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five more seconds, the unchanged text shows that the old countdown no longer runs.
        assertEquals(shown, oldCounter.getText().toString());
    }
}
