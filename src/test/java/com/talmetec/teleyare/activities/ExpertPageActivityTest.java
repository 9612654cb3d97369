/*
 * Checks the expert page of the signed-in expert. Its off-work page shows the state text the
 * server sends, and its call-log page lists the expert's three calls. Both pages are child
 * fragments of the fragment tagged ExpertPageFragment and are picked out by their types.
 */
package com.talmetec.teleyare.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.fragments.expert.page.ExpertPageCallLogFragment;
import com.talmetec.teleyare.fragments.expert.page.ExpertPageImmediatelyOffWorkFragment;
import com.talmetec.teleyare.language.Language;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertPageActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void itsPagesShowTheSignedInExpertsStateAndCalls() throws Exception {
        // Only the user id is set; both pages ask the server for that expert's data.
        Social.getInstance(getApplication()).setUserUuId("e1a00001-fff9-11e5-a"); // Maryam (stubs/server/data.json)
        // the drawer's expert item calls this starter
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        ExpertPageActivity.startActivity(caller);
        ExpertPageActivity expertPage = Robolectric.buildActivity(ExpertPageActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        View offWorkPage = null, callsPage = null;
        // The pages sit in the child fragment manager of the fragment tagged ExpertPageFragment,
        // not in the activity's own manager.
        for (Fragment page : expertPage.getSupportFragmentManager().findFragmentByTag("ExpertPageFragment").getChildFragmentManager().getFragments()) {
            if (page instanceof ExpertPageImmediatelyOffWorkFragment)
                offWorkPage = page.getView();
            if (page instanceof ExpertPageCallLogFragment)
                callsPage = page.getView();
        }
        final ListView calls = (ListView) callsPage.findViewById(R.id.recyclerView);
        final TextView state = (TextView) offWorkPage.findViewById(R.id.tvOffImmediatelyStateText);
        // The two pages load separately, so the wait covers both answers.
        runUntil(() -> calls.getAdapter().getCount() > 0 && state.getText().length() > 0);

        assertEquals(3, calls.getAdapter().getCount());
        // an earlier test in this JVM may have loaded a language: compare with its text for the key
        assertEquals(Language.getInstance(expertPage).getText("off_no"), state.getText().toString());
    }
}
