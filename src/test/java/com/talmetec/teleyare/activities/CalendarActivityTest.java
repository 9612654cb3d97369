package com.talmetec.teleyare.activities;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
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
public class CalendarActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theProfilesCalendarButtonShowsTheExpertsWorkingTimesDayByDay() throws Exception {
        Social.getInstance(getApplication()).installApp(); // the pages' texts come from the language files
        // a banner or a scanned code opens a profile by expert number: Hamid, 1002, works 09:00-17:00 Saturday to Wednesday (stubs/server/data.json)
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // Opens the profile by expert number alone; the profile then loads the expert from the
        // server.
        ExpertProfileActivity.startActivity(caller, null, "1002", false, null);
        final ExpertProfileActivity profile = Robolectric.buildActivity(ExpertProfileActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The calendar button is only tapped once the server's expert has reached the profile.
        runUntil(() -> ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString().equals("Hamid Moradi"));

        profile.findViewById(R.id.btnCalendar).performClick();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.viewPager);
        List<String> days = new ArrayList<>();
        // Each page is selected and the looper idled, so its fragment's view exists before its
        // text is read.
        for (int day = 0; day < 7; day++) {
            pager.setCurrentItem(day);
            shadowOf(Looper.getMainLooper()).idle();
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(day).getView();
            TextView empty = (TextView) page.findViewById(R.id.tvEmpty);
            // A page whose tvEmpty is visible counts as a free day; otherwise its from-to text,
            // trimmed, is taken.
            days.add(empty.getVisibility() == View.VISIBLE ? empty.getText().toString()
                    : ((TextView) page.findViewById(R.id.tvWorkingTimesFromTo)).getText().toString().trim());
        }

        Language language = Language.getInstance(calendar);
        // The four numbers are hours and minutes: 9, 0 and 17, 0 give 09:00 to 17:00 in the app's
        // format.
        String nineToFive = String.format(language.getText("format_from_time_to_time"), 9, 0, 17, 0);
        String none = language.getText("no_working_time");
        // Five working days, then two free ones. So the pager's first page must be the first of
        // Hamid's five working days.
        assertEquals(Arrays.asList(nineToFive, nineToFive, nineToFive, nineToFive, nineToFive, none, none), days);
    }
}
