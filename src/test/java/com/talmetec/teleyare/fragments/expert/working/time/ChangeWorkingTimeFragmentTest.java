/*
 * Checks that OK on the working time change screen refuses a range whose end comes before its
 * start. The screen opens with the range in saturday9to17, the to page's time picker is set to
 * 08:00, and the latest toast must be the localised invalid_working_time text. timePickerIn walks
 * the page's view tree depth-first to find the picker, so the test does not depend on where the
 * layout puts it.
 */
package com.talmetec.teleyare.fragments.expert.working.time;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.dialogs.ChangeWorkingTimeActivity;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeWorkingTimeFragmentTest {

    @Test
    public void okChecksTheTimesSetOnThePages() {
        ExpertWorkingTimeModel saturday9to17 = ExpertWorkingTimeModel.fromFormat("009001700");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeWorkingTimeActivity.class)
                .putExtra("EXTRA_EXPERT_WORKING_TIME_MODEL", saturday9to17);
        ChangeWorkingTimeActivity activity = Robolectric.buildActivity(ChangeWorkingTimeActivity.class, intent).setup().get();
        // Idling the main looper runs the posted work, so the pager and its pages exist before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager()
                .findFragmentByTag(ChangeWorkingTimeFragment.class.getSimpleName()).getView();

        // the "to" page (index 1) is set before the "from" time: the range is no longer valid
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) root.findViewById(R.id.viewPager)).getAdapter();
        TimePicker toPicker = timePickerIn(pages.getItem(1).getView());
        // setHour and setMinute are TimePicker's newer setters; the other test uses the older
        // setCurrentHour.
        toPicker.setHour(8);
        toPicker.setMinute(0);
        // Clicking OK runs the check, and a refusal shows as a toast.
        root.findViewById(R.id.btnOK).performClick();

        // a toast from an earlier test's late reply may come first: the check is on the last one
        assertEquals(Language.getInstance(activity).getText("invalid_working_time"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first TimePicker in a depth-first walk, the view itself included, or null when
     * there is none.
     */
    private static TimePicker timePickerIn(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the loop at once and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker picker = timePickerIn(((ViewGroup) view).getChildAt(i));
            // A null from a child means that subtree has no picker, so the search moves on to the
            // next child.
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }
}
