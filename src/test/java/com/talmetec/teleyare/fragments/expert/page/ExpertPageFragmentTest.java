/*
 * Checks the expert's own page: its pager has four pages with the working days list second, and
 * the add button on a weekday's row opens the working time change screen for that day. The second
 * test finds the working days page among the page fragment's child fragments. It then clears the
 * started-activity queue before clicking, so the intent read afterwards is the one the click
 * started.
 */
package com.talmetec.teleyare.fragments.expert.page;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.ExpertPageActivity;
import com.talmetec.teleyare.dialogs.ChangeWorkingTimeActivity;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertPageFragmentTest {

    @Test
    public void theExpertPageShowsItsPagesWithTheWorkingDays() {
        ExpertPageActivity activity = Robolectric.buildActivity(ExpertPageActivity.class).setup().get();
        ExpertPageFragment fragment = (ExpertPageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ExpertPageFragment.class.getSimpleName());

        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) fragment.getView().findViewById(R.id.viewPager)).getAdapter();
        // Four pages, and getItem for index 1 must give a working days fragment.
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(1) instanceof ExpertPageWorkingDaysFragment);
    }

    @Test
    public void aWeekdaysAddButtonOpensTheWorkingTimeChangeForThatDay() {
        ExpertPageActivity activity = Robolectric.buildActivity(ExpertPageActivity.class).setup().get();
        ListView days = null;
        // The pages live in the page fragment's child manager, not the activity's.
        for (Fragment page : activity.getSupportFragmentManager().findFragmentByTag(ExpertPageFragment.class.getSimpleName())
                .getChildFragmentManager().getFragments()) {
            if (page instanceof ExpertPageWorkingDaysFragment)
                days = (ListView) page.getView().findViewById(R.id.listView);
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the page started by itself
        }

        // Row 3's view is built directly from the adapter, and its add button starts the change
        // screen.
        days.getAdapter().getView(3, null, days).findViewById(R.id.btnAdd).performClick();

        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeWorkingTimeActivity.class.getName(), change.getComponent().getClassName());
        // The day of week in the parcel must equal the row position, 3 here.
        assertEquals(3, ((ExpertWorkingTimeModel) change.getParcelableExtra("EXTRA_EXPERT_WORKING_TIME_MODEL")).getDayOfWeek());
    }
}
