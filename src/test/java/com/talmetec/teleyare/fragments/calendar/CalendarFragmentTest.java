/*
 * Checks that the calendar screen, opened for an expert with a working calendar, shows one pager
 * page for each day of the week.
 */
package com.talmetec.teleyare.fragments.calendar;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CalendarActivity;
import com.talmetec.teleyare.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    @Test
    public void aFirstStartShowsOnePagePerWeekday() {
        UserModel expert = new UserModel();
        expert.setCalender("009001700;112001800"); // Saturday 09:00-17:00, Sunday 12:00-18:00
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putExtra("EXTRA_EXPERT", expert);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();

        // The fragment is looked up under the tag calendar_tag.
        CalendarFragment fragment = (CalendarFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar_tag");
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);
        // There are seven pages although only two days have hours, so the page count follows the
        // week, not the calendar string.
        assertEquals(7, pager.getAdapter().getCount());
    }
}
