/*
 * Checks that the suggest button on the category list's last row opens a dialog whose text is
 * posted to the server as a suggestion. The root list is built from a plain intent and waited on
 * until its rows arrive. The dialog is then filled and confirmed, and the recorded suggestion body
 * is checked field by field.
 */
package com.talmetec.teleyare.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CategoryListActivity;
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
public class SuggestCategoryDialogTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theCategoryListsSuggestButtonSendsTheSuggestionToTheServer() throws Exception {
        // This uuid is the suggester uuid expected in the assertion below.
        Social.getInstance(getApplication()).setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        // the drawer's categories item starts the root list with a plain intent
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class,
                new Intent(getApplication(), CategoryListActivity.class)).setup().get();
        final ListView list = (ListView) categories.findViewById(R.id.recyclerView);
        // The adapter may still be null right after setup, so it is checked before its count is
        // read.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // The suggest button sits in the last row, which is found from the count, so a different
        // number of categories does not move it.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btnSuggestCategory).performClick();

        Dialog suggest = ShadowDialog.getLatestDialog();
        ((EditText) suggest.findViewById(R.id.etCategoryName)).setText("Veterinary");
        // Confirming posts the suggestion, and the wait ends once the server has recorded one body
        // under suggestions.
        suggest.findViewById(R.id.btnLogin).performClick();
        runUntil(() -> !standIn.server.recorded("suggestions").isEmpty());

        JSONObject recorded = standIn.server.recorded("suggestions").get(0);
        // metaData is expected to be ROOT_CATEGORY=0 because the list was opened with a plain
        // intent, without a category extra.
        assertEquals("c0b97f14-dba5-11e5-a Veterinary ROOT_CATEGORY=0", recorded.getString("suggesterUserUuid") + " "
                + recorded.getString("message") + " " + recorded.getString("metaData"));
        // The dialog must close by itself after the suggestion is sent, so this waits rather than
        // asserting at once.
        runUntil(() -> !suggest.isShowing());
    }
}
