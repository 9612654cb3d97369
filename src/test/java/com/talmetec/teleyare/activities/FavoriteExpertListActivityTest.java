/*
 * Checks that the favourites screen lists the signed-in user's favourite experts from the server.
 * The test sets the user uuid directly, builds FavoriteExpertListActivity from the plain intent
 * the drawer uses, and polls with StandInServerRule.runUntil until the reply fills the list. It
 * then checks the title text from Language, the row count and the first expert number.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class FavoriteExpertListActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void listsTheUsersFavouriteExperts() throws Exception {
        Social.getInstance(getApplication()).setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        // the drawer's plain intent
        FavoriteExpertListActivity favourites = Robolectric.buildActivity(FavoriteExpertListActivity.class,
                new Intent(getApplication(), FavoriteExpertListActivity.class)).setup().get();
        final ListView list = (ListView) favourites.findViewById(R.id.recyclerView);
        // The main looper is idled on each poll so the reply's callback can reach the adapter. A
        // count above 1 means at least one real row has arrived besides the footer.
        runUntil(() -> list.getAdapter().getCount() > 1); // the footer is always there

        assertEquals(Language.getInstance(getApplication()).getText("favorites"), ((TextView) favourites.findViewById(R.id.tvTitle)).getText().toString());
        // The count includes the footer that the wait above allows for.
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 can be cast to UserModel because the footer comes after the experts.
        assertEquals(1001, ((UserModel) list.getAdapter().getItem(0)).getExpertNumber());
    }
}
