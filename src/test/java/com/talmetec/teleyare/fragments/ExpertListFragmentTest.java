package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.ExpertListActivity;
import com.talmetec.teleyare.models.CategoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertListFragmentTest {

    @Test
    public void clearFilterShowsTheSameCategoryWithoutFilters() throws Exception {
        CategoryModel law = CategoryModel.fromJson("{\"category\":{\"id\":\"7\",\"parentID\":\"2\",\"name\":\"law\","
                + "\"title\":\"Law\",\"imgFileID\":\"law.png\",\"featureIDs\":\"1,2\",\"isDepartment\":\"0\","
                + "\"conditionIDs\":\"\",\"active\":\"1\",\"isEndNode\":\"1\",\"categoryType\":\"\",\"expertsCount\":4}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpertListActivity.class).putExtra("EXTRA_CATEGORY", law);
        ExpertListActivity activity = Robolectric.buildActivity(ExpertListActivity.class, intent).setup().get();
        ExpertListFragment fragment = (ExpertListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ExpertListFragment.class.getSimpleName());
        View filterBar = fragment.getView().findViewById(R.id.lyFilter);
        filterBar.setVisibility(View.VISIBLE); // as after a search with filters

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_fliter));

        assertEquals(View.GONE, filterBar.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
