/*
 * Exercises the home screen's navigation drawer. Each test builds the home activity through
 * m_drawer, which also stores it in the home field, then selects a drawer item directly and checks
 * the intent or dialogs that follow. The tests cover the categories item, the about screen and its
 * dial link, a scanned code routed to an expert profile, and a refused support call that must
 * leave no dialog showing. m_drawer must run before any use of home, because that field is null
 * until it does.
 */
package com.talmetec.teleyare.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AboutUsActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.RecentActionsActivity;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();
    /**
     * Set by m_drawer and null until a test calls it, so every test calls m_drawer before reading
     * it.
     */
    private RecentActionsActivity home;

    @Test
    public void theCategoriesItemOpensTheCategoryList() {
        // Selecting through the listener means the drawer view never has to be opened.
        m_drawer().onNavigationItemSelected(new RoboMenuItem(R.id.nav_category));

        assertEquals(CategoryListActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutUsShowsTheAppsVersionAndItsPhoneOpensTheDialer() {
        m_drawer().onNavigationItemSelected(new RoboMenuItem(R.id.nav_about_us));
        // The about screen is built from the intent the drawer queued, so it gets the same extras.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().endsWith(" 1.0")); // the manifest's versionName

        // Tapping the phone number view starts a dial intent, checked below by action and data.
        about.findViewById(R.id.tvTel).performClick();

        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+982155501234", dial.getDataString());
    }

    @Test
    public void aScannedExpertCardOpensThatExpertsProfile() throws Exception {
        NavigationFragment drawer = m_drawer();
        ResolveInfo scanner = new ResolveInfo(); // a barcode scanner app is installed
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering this resolve info makes the SCAN intent with the default category resolve on
        // this package manager.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        drawer.onNavigationItemSelected(new RoboMenuItem(R.id.nav_qr_code));
        // The scan's result is handed back by hand, with the scanned link in SCAN_RESULT.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://teleyare.example/expert/1001"));

        // The profile intent may be queued only after receiveResult returns, so runUntil waits for
        // it and returns it.
        Intent profile = runUntil(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(ExpertProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The expert number in the extra matches the number at the end of the scanned link.
        assertEquals(1001, ((UserModel) profile.getSerializableExtra(ExpertProfileActivity.EXTRA_EXPERT)).getExpertNumber());
    }

    @Test
    public void aRefusedCallToSupportLeavesNoWaitDialogOnTheScreen() throws Exception {
        NavigationFragment drawer = m_drawer();
        Social.getInstance(home).setUserUuId("c0b97f14-dba5-11e5-c"); // Reza, suspended (stubs/server/data.json)
        drawer.onNavigationItemSelected(new RoboMenuItem(R.id.nav_contact_us));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick(); // "Call"
        // The latest dialog right after the click is kept as the wait dialog, so a different
        // latest dialog later means the reply was handled.
        final Dialog pleaseWait = ShadowDialog.getLatestDialog();

        runUntil(() -> ShadowDialog.getLatestDialog() != pleaseWait); // the server refuses, the error is shown

        // Every dialog recorded as shown, the wait dialog included, must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** The home screen's drawer, once what the home screen started by itself is dropped. */
    private NavigationFragment m_drawer() {
        // Builds a fresh home screen on each call and stores it in home for the test to read.
        home = Robolectric.buildActivity(RecentActionsActivity.class).setup().get();
        NavigationFragment drawer = null;
        // Scans the fragment list for the drawer by type. If several match, the last one wins, and
        // if none matches the method returns null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationFragment) {
                drawer = (NavigationFragment) f;
            }
        }
        // Empties the started-activity queue so that a test's next getNextStartedActivity returns
        // what its own action started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the home screen started by itself
        }
        return drawer;
    }
}
