/*
 * Checks that the categories screen lists the server's root categories plus a footer. Tapping a
 * category without subcategories opens the expert list for it, titled with the category's name.
 */
package com.talmetec.teleyare.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.views.ViewManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theRootCategoriesAreListedAndAnEndCategoryListsItsExperts() throws Exception {
        Social.getInstance(getApplication()).installApp();
        // the home's categories button calls this starter
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        ViewManager.getInstance().startMainCategoryActivity(caller);
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) categories.findViewById(R.id.recyclerView);
        // The adapter is set late and always has the footer, so only a count above 1 shows that
        // the server answered.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1); // the footer is always there
        // Lays out the list's rows so getChildAt can reach them.
        shadowOf(list).populateItems();

        assertEquals(5, list.getAdapter().getCount()); // Medical, Law, Entertainment, Engineering and the footer
        TextView law = (TextView) list.getChildAt(1).findViewById(R.id.tvContent);
        assertEquals(Language.getInstance(categories).getText("category_law"), law.getText().toString());
        // Law has no subcategories, so this tap starts ExpertListActivity rather than another
        // category list.
        list.getChildAt(1).findViewById(R.id.layoutRoot).performClick(); // Law has no subcategories

        ExpertListActivity experts = Robolectric.buildActivity(ExpertListActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        final ListView expertList = (ListView) experts.findViewById(R.id.recyclerView);
        runUntil(() -> expertList.getAdapter().getCount() > 1);
        assertEquals(law.getText().toString(), ((TextView) experts.findViewById(R.id.tvTitle)).getText().toString());
        // Three rows; the first two are the experts named below.
        assertEquals(3, expertList.getAdapter().getCount());
        assertEquals("Nasrin Jafari", m_fullNameInRow(expertList, 0));
        assertEquals("Kaveh Saberi", m_fullNameInRow(expertList, 1));
    }

    /**
     * Also used by ExpertProfileActivityTest. It binds the row afresh, so the position need not be
     * on screen.
     */
    static String m_fullNameInRow(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvExpertFullName)).getText().toString();
    }
}
