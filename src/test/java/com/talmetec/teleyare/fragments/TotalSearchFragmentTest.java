/*
 * Checks that a pull-to-refresh on the total search screen with nothing to search turns the
 * spinner off instead of leaving it running.
 */
package com.talmetec.teleyare.fragments;

import android.support.v4.app.Fragment;

import com.talmetec.teleyare.activities.TotalSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TotalSearchFragmentTest {

    @Test
    public void pullToRefreshWithNothingToSearchStops() {
        TotalSearchActivity activity = Robolectric.buildActivity(TotalSearchActivity.class).setup().get();
        TotalSearchFragment fragment = null;
        // The fragment is found by type, and if several matched it would be the last one in the
        // manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TotalSearchFragment) {
                fragment = (TotalSearchFragment) f;
            }
        }

        fragment.mSwipeRefreshLayout.setRefreshing(true); // as the pull gesture does
        // refreshContent is called directly, as the refresh listener would call it. With nothing
        // to search, it must turn the spinner off itself.
        fragment.refreshContent();

        assertFalse(fragment.mSwipeRefreshLayout.isRefreshing());
    }
}
