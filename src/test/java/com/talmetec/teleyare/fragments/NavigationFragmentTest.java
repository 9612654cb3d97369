package com.talmetec.teleyare.fragments;

import android.support.v4.app.Fragment;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.RecentActionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    @Test
    public void theCategoriesItemOpensTheCategoryList() {
        RecentActionsActivity activity = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        NavigationFragment drawer = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationFragment) {
                drawer = (NavigationFragment) f;
            }
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the home screen started by itself
        }

        drawer.onNavigationItemSelected(new RoboMenuItem(R.id.nav_category));

        assertEquals(CategoryListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
