/*
 * Drives the expert search end to end against the local server from StandInServerRule. A search
 * screen is started from another activity and given typed text, and a tap on the search icon sends
 * the query. The result list is then polled until rows arrive, and its size and first row are
 * checked.
 */
package com.talmetec.teleyare.activities;

import android.widget.EditText;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.models.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TotalSearchActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void typedTextShowsTheExpertsFound() throws Exception {
        // RecentActionsActivity's search bar calls this starter
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // AboutUsActivity only serves as a BaseActivity to launch from; the intent it starts is
        // replayed into a new search screen.
        TotalSearchActivity.startActivity(caller);
        TotalSearchActivity search = Robolectric.buildActivity(TotalSearchActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        ((EditText) search.findViewById(R.id.etSearch)).setText("hosseini");
        search.findViewById(R.id.imgSearch).performClick();
        final ListView list = (ListView) search.findViewById(R.id.listView);
        runUntil(() -> list.getAdapter().getCount() > 1); // the footer is always there

        // A count of 2 is one found expert plus the footer, so exactly one user matched, and that
        // user is checked by name at position 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Maryam", ((UserModel) list.getAdapter().getItem(0)).getName());
    }
}
