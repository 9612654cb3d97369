/*
 * Tests the expert list's filters. The first test reaches the list as a category banner does, goes
 * to the search features screen, picks a law field there and feeds the result back, then expects a
 * shorter list and a matching filter bar text. The second builds the list from a category extra
 * and checks that clearing the filter only hides the bar, without starting anything. Results
 * between activities are passed by hand with receiveResult, and runUntil is used wherever the
 * server or RecyclerView layout must catch up.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AboutUsActivity;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertListActivity;
import com.talmetec.teleyare.activities.SearchFeaturesActivity;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CategoryModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertListFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aSearchFeatureChosenInSearchFeaturesActivityNarrowsTheList() throws Exception {
        Social.getInstance(getApplication()).installApp();
        // a category banner calls this starter: it fetches category 4 (Law) and opens its experts
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // The starter's intent may be queued only after the category is fetched, so runUntil below
        // waits for it and returns it.
        CategoryListActivity.startActivity(caller, "4");
        ExpertListActivity experts = Robolectric.buildActivity(ExpertListActivity.class,
                runUntil(() -> shadowOf(caller).getNextStartedActivity())).setup().get();
        final ListView list = (ListView) experts.findViewById(R.id.recyclerView);
        runUntil(() -> list.getAdapter().getCount() > 1); // the footer is always there
        // Three rows means two experts plus the footer.
        assertEquals(3, list.getAdapter().getCount());

        Toolbar toolbar = (Toolbar) experts.findViewById(R.id.toolbar);
        // Runs the toolbar's search features action as a tap on the menu item would.
        toolbar.getMenu().performIdentifierAction(R.id.action_search_features, 0);
        // The screen was started for a result, so its intent is taken from the for-result queue.
        ShadowActivity.IntentForResult toFeatures = shadowOf(experts).getNextStartedActivityForResult();
        SearchFeaturesActivity features = Robolectric.buildActivity(SearchFeaturesActivity.class, toFeatures.intent).setup().get();
        final RecyclerView rows = (RecyclerView) features.findViewById(R.id.recyclerView);
        // Waits until more than one feature row is bound, since one row alone would be too early
        // to count.
        runUntil(() -> rows.getAdapter().getItemCount() > 1);
        assertEquals(8, rows.getAdapter().getItemCount()); // category, name, price, language, in work, education, field of law, search
        // Scrolling first makes RecyclerView lay out row 6, because a view holder exists only for
        // a laid-out position. runUntil then returns the holder once it is there.
        rows.scrollToPosition(6);
        runUntil(() -> rows.findViewHolderForAdapterPosition(6));
        // Child 1 of the row's view is cast to the spinner, so reordering that row layout's
        // children breaks this line.
        Spinner lawField = (Spinner) ((ViewGroup) rows.findViewHolderForAdapterPosition(6).itemView).getChildAt(1);
        lawField.setSelection(1); // "family"
        // Row 7 is the search row, and clicking its first child is expected to finish the features
        // screen with a result.
        rows.scrollToPosition(7);
        runUntil(() -> rows.findViewHolderForAdapterPosition(7));
        ((ViewGroup) rows.findViewHolderForAdapterPosition(7).itemView).getChildAt(0).performClick();
        // The features screen's result code and intent are handed to the list together with the
        // original request intent, as a return from that screen would deliver them.
        shadowOf(experts).receiveResult(toFeatures.intent, shadowOf(features).getResultCode(), shadowOf(features).getResultIntent());
        // Two rows after filtering means one expert plus the footer.
        runUntil(() -> list.getAdapter().getCount() == 2);

        Language language = Language.getInstance(experts);
        // The filter bar text is the localised field label, then " : ", then the chosen field's
        // label.
        assertEquals(language.getText("law_field") + " : " + language.getText("law_family"),
                ((TextView) experts.findViewById(R.id.tvFilter)).getText().toString());
        assertEquals("Nasrin Jafari", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvExpertFullName)).getText().toString());
    }

    @Test
    public void clearFilterShowsTheSameCategoryWithoutFilters() throws Exception {
        // A category parsed from JSON lets the list be opened directly from an extra, without the
        // banner's fetch.
        CategoryModel law = CategoryModel.fromJson("{\"category\":{\"id\":\"7\",\"parentID\":\"2\",\"name\":\"law\","
                + "\"title\":\"Law\",\"imgFileID\":\"law.png\",\"featureIDs\":\"1,2\",\"isDepartment\":\"0\","
                + "\"conditionIDs\":\"\",\"active\":\"1\",\"isEndNode\":\"1\",\"categoryType\":\"\",\"expertsCount\":4}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpertListActivity.class).putExtra("EXTRA_CATEGORY", law);
        ExpertListActivity activity = Robolectric.buildActivity(ExpertListActivity.class, intent).setup().get();
        ExpertListFragment fragment = (ExpertListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ExpertListFragment.class.getSimpleName());
        View filterBar = fragment.getView().findViewById(R.id.lyFilter);
        filterBar.setVisibility(View.VISIBLE); // as after a search with filters

        // The handler is called directly with a menu item that carries only the id.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_fliter));

        assertEquals(View.GONE, filterBar.getVisibility());
        // No started activity means clearing the filters keeps the same screen rather than
        // starting a new one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
