package com.talmetec.teleyare.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void listsTheSignedInCustomersCallsNewestFirst() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp(); // the rows' texts come from the language files
        // Only the user id is set; the list is fetched for that id.
        social.setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        // the drawer's call-log item calls this starter
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        CallLogActivity.startActivity(caller);
        CallLogActivity callLogs = Robolectric.buildActivity(CallLogActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) callLogs.findViewById(R.id.recyclerView);
        // Waits for the server's answer to fill the adapter.
        runUntil(() -> list.getAdapter().getCount() > 0);

        List<String> rows = new ArrayList<>();
        // Each row is made through getView with no view to reuse, so every row is freshly bound
        // and need not be on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvExpertFullName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvCallLength)).getText());
        }
        Language language = Language.getInstance(callLogs);
        // Three length formats are covered: 30 s alone uses the seconds format, a call with no
        // length uses without_call, and 320 s becomes 5 min 20 s.
        assertEquals(Arrays.asList(
                "Maryam Hosseini | " + String.format(language.getText("format_call_length_in_second"), 30),
                "Hamid Moradi | " + language.getText("without_call"),
                "Maryam Hosseini | " + String.format(language.getText("format_call_length"), 5, 20)), rows);
    }
}
