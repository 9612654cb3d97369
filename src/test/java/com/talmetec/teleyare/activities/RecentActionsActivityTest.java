/*
 * Tests the home screen. It checks the list of recent actions and the banner pager after the first
 * load, the load-more footer, and that an action recorded on the server after the list was loaded
 * appears at the top once the activity resumes. The last test checks that back closes an open
 * drawer and does not finish the activity. The rule points all requests at a local server and
 * clears G's database after each test.
 */
package com.talmetec.teleyare.activities;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.RecentActionsAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentActionsActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void homeShowsTheRecentActionsNewestFirstAndTheActiveBanners() throws Exception {
        RecentActionsActivity home = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        final RecyclerView actions = (RecyclerView) home.findViewById(R.id.recyclerView);
        final ViewPager banners = (ViewPager) home.findViewById(R.id.viewPager);
        // Each adapter always holds one fixed item, so a count above 1 means its reply has
        // arrived.
        runUntil(() -> actions.getAdapter().getItemCount() > 1 && banners.getAdapter().getCount() > 1); // the footer, the default banner

        // Five is four actions plus the footer.
        assertEquals(5, actions.getAdapter().getItemCount());
        // Position 0 holds the newest action.
        assertEquals("Good rate", ((TextView) actions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(3, banners.getAdapter().getCount()); // the default page and banners 1 and 2 (3 is not active)
    }

    @Test
    public void loadMoreAsksForTheNextPage() throws Exception {
        RecentActionsActivity home = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        final RecyclerView actions = (RecyclerView) home.findViewById(R.id.recyclerView);
        runUntil(() -> actions.getAdapter().getItemCount() > 1);
        final View loading = ((RecentActionsAdapter) actions.getAdapter()).getFooterLoadingView();
        // The footer's loading view stays hidden until more is asked for.
        assertEquals(View.GONE, loading.getVisibility());

        ((View) loading.getParent()).findViewById(R.id.btnLoadMore).performClick();

        // The click shows the loading view at once, before any reply.
        assertEquals(View.VISIBLE, loading.getVisibility()); // shown while the page loads
        runUntil(() -> loading.getVisibility() == View.GONE);
        // The next page adds nothing, so the count stays at five.
        assertEquals(5, actions.getAdapter().getItemCount()); // all four were on the first page
    }

    @Test
    public void anActionPostedBeforeAPageOfOlderOnesComesOnResume() throws Exception {
        ExpertWorkingTimeController.syncServerTime(Calendar.getInstance().getTimeInMillis(), true); // the stand-in's clock
        ActivityController<RecentActionsActivity> home = Robolectric.buildActivity(RecentActionsActivity.class).setup();
        final RecentActionsAdapter actions = (RecentActionsAdapter) ((RecyclerView) home.get().findViewById(R.id.recyclerView)).getAdapter();
        runUntil(() -> actions.getItemCount() > 1);
        final View loading = actions.getFooterLoadingView();
        // Waiting over a second gives the new action a later timestamp than every action already
        // shown.
        Thread.sleep(1100); // actions are dated in whole seconds
        // The change is made on the server directly, not through the app, so only a reload can
        // bring the new action in.
        new URL(G.BASE_URL_MOBILE_API_v0 + "toggleCustomerFaveExpert/e1a00002-fff9-11e5-a/c0b97f14-dba5-11e5-a").openStream().close(); // "Favourite"

        ((View) loading.getParent()).findViewById(R.id.btnLoadMore).performClick();
        runUntil(() -> loading.getVisibility() == View.GONE);
        // Pausing and resuming makes the activity ask again, which shows the loading view, so the
        // test waits for it to hide.
        home.pause().resume();
        runUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals("Favourite", actions.getItems().get(0).getTitle());
    }

    @Test
    public void backWithTheDrawerOpenClosesTheDrawerFirst() {
        RecentActionsActivity activity = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the closing slide
        drawer.computeScroll(); // its last frame (Robolectric draws none)
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.onBackPressed(); // the first of the two presses that leave the app
        // The first back press after the drawer closes does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
