/*
 * Opens the charge-credit dialog from the account screen for a logged-in user and follows two ways
 * to pay against the local server. An invalid charge card must show the invalid-code snackbar, be
 * recorded as an unpaid card payment, and leave the user's credit at 15000. Web payment must open
 * the server's payment page in a view intent, and the failure link on that page must resolve to
 * UriActivity, which shows the online-payment error. The m_choose helper taps a payment option and
 * advances the main looper by the app's delay before the next dialog.
 */
package com.talmetec.teleyare.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AccountActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.activities.UriActivity;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargeCreditDialogTest {

    private static final String ALI = "c0b97f14-dba5-11e5-a"; // 15000 Toman (stubs/server/data.json)

    @Rule
    public StandInServerRule standIn = new StandInServerRule();
    private AccountActivity account;
    private Language language;

    /**
     * Auto-login and the user id are set before the account screen is built, so it starts as that
     * logged-in user.
     */
    @Before
    public void openTheDialogFromTheAccount() {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        social.setUserUuId(ALI);
        social.setAutoLoginStatus(true);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        language = Language.getInstance(account);
        // Leaves the choice dialog showing, which is where each test starts.
        account.findViewById(R.id.btnAccountCharge).performClick();
    }

    @Test
    public void aChargeCardIsRefusedWithItsErrorAndNothingIsPaid() throws Exception {
        // Waiting 1000 ms covers the delay before the card form appears.
        Dialog card = m_choose(R.id.btnCard, 1000);
        int[] fields = {R.id.edtCode, R.id.edtCode1, R.id.edtCode2, R.id.edtCode3};
        // All four code fields get the same value, which the server refuses.
        for (int field : fields)
            ((EditText) card.findViewById(field)).setText("1234");
        card.findViewById(R.id.btnSubmit).performClick();

        TextView error = runUntil(() -> (TextView) card.findViewById(android.support.design.R.id.snackbar_text));
        assertEquals(language.getText("charge_code_is_invalid"), error.getText().toString());
        // recorded returns the server's stored records; the first payments entry is this attempt.
        JSONObject payment = standIn.server.recorded("payments").get(0);
        assertEquals("card", payment.getString("kind"));
        assertEquals(0, payment.getInt("paid"));
        // The credit is still the starting 15000, so the refused card changed nothing.
        for (JSONObject user : standIn.server.recorded("users"))
            if (user.getString("uuid").equals(ALI))
                assertEquals(15000, user.getLong("credit"));
    }

    @Test
    public void theWebPaymentOpensThePaymentPageWhoseFailureLinkUriActivityShows() throws Exception {
        m_choose(R.id.btnCharge, 500).findViewById(R.id.lytInternetPay).performClick(); // the first price, 10000

        Intent page = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The amount is the first listed price, and the user id goes in the cuuid parameter.
        assertEquals(G.BASE_URL + "mobileBuyCharge?cuuid=" + ALI + "&amount=10000", page.getDataString());
        // the browser shows the page, which links back to the app with the outcome
        Matcher back = Pattern.compile("teleyare://payment_callback[^\"]*").matcher(IOUtils.toString(new URL(page.getDataString()), "UTF-8"));
        assertTrue(back.find());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(back.group()));
        // Resolving the link through the package manager shows that the manifest routes it to
        // UriActivity.
        assertEquals(UriActivity.class.getName(), getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UriActivity uri = Robolectric.buildActivity(UriActivity.class, link).setup().get();

        assertEquals(language.getText("message_error_online_payment"), ((TextView) uri.findViewById(R.id.tvMessage)).getText().toString());
    }

    /** Taps a way to pay in the dialog; the next dialog shows after the app's wait. */
    private Dialog m_choose(int button, long waitMillis) {
        // The latest dialog is the one the previous step left showing.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // idleFor advances the paused main looper's clock, so posts delayed by up to waitMillis
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        return ShadowDialog.getLatestDialog();
    }
}
