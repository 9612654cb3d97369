/*
 * Verifies that the account screen's turnover button opens the transaction list, and that the list
 * fills from the server with the logged-in user's five transactions. The Social singleton is
 * prepared first, because the account screen reads the app's database and the user id. The list
 * view wraps the TurnoverAdapter in a HeaderViewListAdapter, so the test unwraps it to count data
 * rows only.
 */
package com.talmetec.teleyare.activities;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.TurnoverAdapter;
import com.talmetec.teleyare.controllers.Social;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurnoverActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void listsTheUsersTransactionsFromTheServer() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp(); // AccountActivity reads the app's database
        social.setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).create().get();
        account.findViewById(R.id.btnAccountTurnover).performClick();
        TurnoverActivity turnover = Robolectric.buildActivity(TurnoverActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        ListView list = (ListView) turnover.findViewById(R.id.recyclerView);
        final TurnoverAdapter adapter = (TurnoverAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Rows load asynchronously, so the test polls until at least one has arrived before
        // reading them.
        runUntil(() -> adapter.getCount() > 0);

        List<Long> traceCodes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            traceCodes.add(adapter.getItem(i).getTraceCode());
        // Sorting first makes the check ignore display order; only the exact set of codes 900001
        // to 900005 matters.
        Collections.sort(traceCodes);
        assertEquals(Arrays.asList(900001L, 900002L, 900003L, 900004L, 900005L), traceCodes);
    }
}
