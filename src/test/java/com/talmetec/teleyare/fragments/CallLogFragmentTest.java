/*
 * Covers two states of the call log screen. The empty text follows the size of the list handed to
 * onReceivedCallLogs, and a request that gets no answer hides the loading view and shows a
 * snackbar. The first test calls the callback directly, so it does not depend on what the server
 * returns. The second stops the server before the activity is built, so its first request fails.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CallLogActivity;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.models.CallLogModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theNoCallLogsTextGoesOnceCallsArrive() {
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallLogActivity.class)).setup().get();
        // The fragment is looked up by its class's simple name, the tag it is expected to be added
        // under.
        CallLogFragment fragment = (CallLogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CallLogFragment.class.getSimpleName());
        View tvEmpty = fragment.getView().findViewById(R.id.tvEmpty);

        // An empty list comes first and then one item, so the same fragment must switch the text
        // off again, not only set it once.
        fragment.onReceivedCallLogs(new ArrayList<CallLogModel>());
        assertEquals(View.VISIBLE, tvEmpty.getVisibility());

        // A bare CallLogModel is enough, since only whether the list is empty decides the text
        // here.
        fragment.onReceivedCallLogs(Collections.singletonList(new CallLogModel()));
        assertEquals(View.GONE, tvEmpty.getVisibility());
    }

    @Test
    public void aFailedRequestStopsTheSpinnerAndSaysSo() throws Exception {
        // The server is stopped before setup, so even the activity's first request fails.
        standIn.server.stop(); // no server answers
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallLogActivity.class)).setup().get();
        final View loading = activity.findViewById(R.id.loadingView);

        // The loading view going away is taken as the sign that the failure was handled.
        runUntil(() -> loading.getVisibility() == View.GONE);
        // A snackbar_text view in the hierarchy means a snackbar was shown.
        assertNotNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }
}
