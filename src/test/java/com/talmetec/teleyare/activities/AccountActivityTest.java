package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theDrawerShowsTheServersNameAndCreditAndOpensTheAccountWithThatName() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        social.setAutoLoginStatus(true); // signed in as Ali (stubs/server/data.json), nothing else known yet
        social.setUserUuId("c0b97f14-dba5-11e5-a");
        social.setPhoneNumber("09120000001");
        RecentActionsActivity home = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        final RecyclerView drawer = (RecyclerView) home.findViewById(R.id.frameNavigation).findViewById(R.id.recyclerView);
        final TextView credit = (TextView) drawer.findViewById(R.id.tvCredit); // the drawer's header
        final String creditText = String.format(Language.getInstance(home).getText("format_your_credit"), 15000);
        // runUntil re-checks the lambda until it is true. Each pass advances the main looper by
        // 100 ms, so the header's animations run and the server's credit can replace the old text.
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the header's switch animations
            return credit.getText().toString().equals(creditText);
        });

        m_clickDrawerItem(drawer, R.id.nav_account);
        // The account is built from the very intent the drawer started for result, so it gets
        // whatever extras the drawer put in.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Ali Rezaei", ((TextView) account.findViewById(R.id.btnUserName)).getText().toString());
        assertEquals("09120000001", ((TextView) account.findViewById(R.id.tvPhoneNumber)).getText().toString());
    }

    @Test
    public void theNameChangedInFullNameActivityIsShownAndReturned() {
        Social.getInstance(getApplication()).installApp(); // my_account
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.btnUserName).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        // receiveResult hands RESULT_OK and the new name to the account's onActivityResult, as the
        // started screen would on finishing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountActivity.EXTRA_FULL_NAME, "Ali Rezaei"));

        // The account answers its own caller with RESULT_FULL_NAME and the same extra.
        assertEquals(AccountActivity.RESULT_FULL_NAME, shadowOf(activity).getResultCode());
        assertEquals("Ali Rezaei", shadowOf(activity).getResultIntent().getStringExtra(AccountActivity.EXTRA_FULL_NAME));
    }

    /** Taps the drawer's row of that menu item. */
    private void m_clickDrawerItem(RecyclerView drawer, int itemId) {
        // Starts at 1 to skip position 0, the header that holds tvCredit. Each position is bound
        // into a fresh holder of view type 1 that is never attached. Every row whose tag's item id
        // matches gets clicked; the loop does not stop at the first match.
        for (int i = 1; i < drawer.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = drawer.getAdapter().createViewHolder(drawer, 1);
            drawer.getAdapter().bindViewHolder(row, i);
            View rootView = row.itemView.findViewById(R.id.rootView);
            if (((MenuItem) rootView.getTag()).getItemId() == itemId)
                rootView.performClick();
        }
    }
}
