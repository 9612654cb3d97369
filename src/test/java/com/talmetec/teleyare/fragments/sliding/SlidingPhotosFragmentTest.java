/*
 * Checks that the banner pager in RecentActionsActivity grows past its single default page once
 * banners arrive, with a StandInServerRule in place for the test. Robolectric fully sets up the
 * activity and the banner fragment is looked up by its tag. runUntil is then given the condition
 * that the pager's adapter holds more than one page.
 */
package com.talmetec.teleyare.fragments.sliding;

import android.support.v4.view.ViewPager;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.RecentActionsActivity;
import com.talmetec.teleyare.activities.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;

@RunWith(RobolectricTestRunner.class)
public class SlidingPhotosFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void bannersFromTheServerBecomePagesAfterTheDefaultOne() throws Exception {
        RecentActionsActivity activity = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        // The tag must match the one the activity uses when it adds the fragment; any other tag
        // makes findFragmentByTag return null, and the next line then fails with a
        // NullPointerException.
        SlidingPhotosFragment fragment = (SlidingPhotosFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_BANNER");
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);

        runUntil(() -> pager.getAdapter().getCount() > 1); // the default page, then one per banner
    }
}
