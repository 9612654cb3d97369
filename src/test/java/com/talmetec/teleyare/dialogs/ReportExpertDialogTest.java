/*
 * Drives the report flow end to end under Robolectric. A user id is set, the favourite experts
 * list loads from the rule's server, and a long press on the first row opens the report dialog.
 * The filled-in dialog's request body is then checked as the server recorded it. Each wait goes
 * through runUntil because the list load and the report request finish asynchronously, so an
 * assertion made straight after a click would see nothing yet.
 */
package com.talmetec.teleyare.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.FavoriteExpertListActivity;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.controllers.Social;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class ReportExpertDialogTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aLongPressedExpertIsReportedToTheServer() throws Exception {
        // The reporter uuid in the assertion below comes from here, so the two must change
        // together.
        Social.getInstance(getApplication()).setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        FavoriteExpertListActivity favourites = Robolectric.buildActivity(FavoriteExpertListActivity.class,
                new Intent(getApplication(), FavoriteExpertListActivity.class)).setup().get();
        final ListView list = (ListView) favourites.findViewById(R.id.recyclerView);
        // A count of one would mean only the footer row, so more than one means at least one
        // expert has arrived.
        runUntil(() -> list.getAdapter().getCount() > 1); // the footer is always there
        // Row 0 is the first expert, and its uuid is the violator uuid expected in the assertion.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layoutRoot).performLongClick(); // Maryam, 1001

        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.spinnerViolationType)).setSelection(1);
        ((EditText) report.findViewById(R.id.etMessage)).setText("Gave no advice");
        // Clicking report sends the request, and the next wait ends once the server has recorded
        // at least one body under reports.
        report.findViewById(R.id.btnReport).performClick();
        runUntil(() -> !standIn.server.recorded("reports").isEmpty());

        JSONObject recorded = standIn.server.recorded("reports").get(0);
        // The four fields are joined into one string so a failure shows all of them at once.
        // Spinner position 1 is expected to arrive as violationType 2.
        assertEquals("c0b97f14-dba5-11e5-a e1a00001-fff9-11e5-a 2 Gave no advice", recorded.getString("reporterUserUuid") + " "
                + recorded.getString("violatorUserUuid") + " " + recorded.getString("violationType") + " " + recorded.getString("reporterMessage"));
        // The dialog is expected to close on its own once the report is sent; waiting rather than
        // asserting at once also covers a close that happens after the reply.
        runUntil(() -> !report.isShowing());
    }
}
