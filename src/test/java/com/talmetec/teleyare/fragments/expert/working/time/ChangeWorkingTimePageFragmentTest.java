/*
 * Checks that a from time later than the to time is refused on OK. The change screen is started
 * through its static starter, as the working days page does. The from page is taken as the first
 * child fragment, its picker hour is set to 18, and the latest toast must be the localised
 * invalid_working_time text.
 */
package com.talmetec.teleyare.fragments.expert.working.time;

import android.widget.TimePicker;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AboutUsActivity;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.dialogs.ChangeWorkingTimeActivity;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeWorkingTimePageFragmentTest {

    @Test
    public void aFromTimePickedAfterTheToTimeIsRefusedOnOk() {
        // Saturday 08:00 to 17:00, opened as ExpertPageWorkingDaysFragment opens it
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // The starter only queues the intent on the caller, and the next line builds the change
        // screen from it.
        ChangeWorkingTimeActivity.startActivity(caller, new ExpertWorkingTimeModel((byte) 0, (byte) 8, (byte) 0, (byte) 17, (byte) 0));
        ChangeWorkingTimeActivity change = Robolectric.buildActivity(ChangeWorkingTimeActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The from page is child fragment 0 of the fragment found under the tag
        // ChangeWorkingTimeFragment.
        ChangeWorkingTimePageFragment fromPage = (ChangeWorkingTimePageFragment) change.getSupportFragmentManager()
                .findFragmentByTag("ChangeWorkingTimeFragment").getChildFragmentManager().getFragments().get(0);

        ((TimePicker) fromPage.getView()).setCurrentHour(18);
        // With the from hour at 18, past the 17:00 end in the comment above, OK is expected to
        // refuse the range.
        change.findViewById(R.id.btnOK).performClick();

        // Only the latest toast is compared, so an earlier toast does not affect the result.
        assertEquals(Language.getInstance(caller).getText("invalid_working_time"), ShadowToast.getTextOfLatestToast());
    }
}
