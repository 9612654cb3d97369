/*
 * Exercises the update screen together with MyService, whose binder each test registers with the
 * shadow application before the screen binds. Setting the installed versionCode to 0 makes the
 * server's version newer, so the screen offers an update. The tests cover a failed download with a
 * retry snackbar, a screen rebuilt while a download is pending, cancelling before the service
 * connects, and releasing the binding when the screen is destroyed.
 */
package com.talmetec.teleyare.activities;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.MyService;
import com.talmetec.teleyare.language.Language;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aFailedDownloadOfTheNewVersionShowsTheErrorAndLetsTheUserTryAgain() throws Exception {
        // the installed app is older than the server's latest version (1)
        shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(getApplication().getPackageName()).versionCode = 0;
        // Registered before the screen is built, so the bind made during its setup receives this
        // service's binder.
        bindTheUpdateService();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        final View btnUpdate = update.findViewById(R.id.btnUpdate);
        // The button appears only after the asynchronous version check answers, so runUntil polls
        // for its visibility.
        runUntil(() -> btnUpdate.getVisibility() == View.VISIBLE);

        standIn.server.stop(); // the apk link answers no more
        btnUpdate.performClick();

        final TextView messages = (TextView) update.findViewById(R.id.tvMessages);
        runUntil(() -> messages.getText().toString().equals(Language.getInstance(update).getText("no_internet_connection")));
        // After the failure the button is enabled again and the progress area is gone, so the user
        // can start another attempt.
        assertTrue(btnUpdate.isEnabled());
        assertEquals(View.GONE, update.findViewById(R.id.progressLayout).getVisibility());

        // The snackbar is shown asynchronously, so runUntil repeats the lookup until it returns a
        // non-null view.
        TextView retry = runUntil(() -> (TextView) update.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals(Language.getInstance(update).getText("retry"), retry.getText().toString());
        retry.performClick(); // checks for the update again
        // The message changes as soon as retry is tapped, so no waiting is needed before
        // comparing.
        assertEquals(Language.getInstance(update).getText("checking_for_update"), messages.getText().toString());
    }

    @Test
    public void aRequiredUpdateStaysMandatoryWhenTheScreenIsRebuiltDuringItsDownload() throws Exception {
        shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(getApplication().getPackageName()).versionCode = 0;
        bindTheUpdateService();
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        runUntil(() -> screen.get().findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        List<Runnable> held = new ArrayList<>();
        // Queued AsyncTasks are collected in held and never run, so the download the click starts
        // stays in progress across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the download is still running
        screen.get().findViewById(R.id.btnUpdate).performClick();

        screen.recreate(); // the phone is turned
        // The rebuilt screen has to restore the in-progress state and show the progress area
        // again.
        runUntil(() -> screen.get().findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE);
        screen.get().onBackPressed();
        // Back is ignored while a required update downloads; the screen staying open shows the
        // mandatory state survived the rebuild.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void cancelBeforeTheUpdateServiceAnswersClosesTheScreen() {
        bindTheUpdateService();
        // Nothing waits for the binding here, so cancel is tapped while the connection is still
        // pending.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).create().start().resume().get();
        update.findViewById(R.id.btnCancel).performClick(); // the service has not connected yet
        assertTrue(update.isFinishing());
    }

    @Test
    public void closingTheScreenReleasesTheUpdateService() throws Exception {
        bindTheUpdateService();
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        // Waits until the loading view is gone, so the screen has finished its startup work before
        // it is cancelled and torn down.
        runUntil(() -> screen.get().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        screen.get().findViewById(R.id.btnCancel).performClick();
        screen.pause().stop().destroy();
        // Zero remaining connections means the screen unbound during teardown; a binding still
        // held would be counted here.
        assertEquals(0, shadowOf(getApplication()).getBoundServiceConnections().size());
    }

    /** The system hands the screen the update service's binder when it binds. */
    private static void bindTheUpdateService() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Maps MyService's component to this binder, so each bindService call for it in the test
        // receives the same service.
        shadowOf(getApplication()).setComponentNameAndServiceForBindService(new ComponentName(getApplication(), MyService.class), service.onBind(null));
    }
}
