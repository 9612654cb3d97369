package com.talmetec.teleyare.activities;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.talmetec.teleyare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentActionsActivityTest {

    @Test
    public void backWithTheDrawerOpenClosesTheDrawerFirst() {
        RecentActionsActivity activity = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the closing slide
        drawer.computeScroll(); // its last frame (Robolectric draws none)
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.onBackPressed(); // the first of the two presses that leave the app
        assertFalse(activity.isFinishing());
    }
}
