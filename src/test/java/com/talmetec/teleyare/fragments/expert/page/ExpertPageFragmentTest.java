package com.talmetec.teleyare.fragments.expert.page;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.ExpertPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExpertPageFragmentTest {

    @Test
    public void theExpertPageShowsItsPagesWithTheWorkingDays() {
        ExpertPageActivity activity = Robolectric.buildActivity(ExpertPageActivity.class).setup().get();
        ExpertPageFragment fragment = (ExpertPageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ExpertPageFragment.class.getSimpleName());

        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) fragment.getView().findViewById(R.id.viewPager)).getAdapter();
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(1) instanceof ExpertPageWorkingDaysFragment);
    }
}
