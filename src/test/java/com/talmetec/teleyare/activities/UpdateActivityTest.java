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

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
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
        // the system hands the screen the update service's binder when it binds
        MyService service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(getApplication()).setComponentNameAndServiceForBindService(new ComponentName(getApplication(), MyService.class), service.onBind(null));
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        final View btnUpdate = update.findViewById(R.id.btnUpdate);
        runUntil(() -> btnUpdate.getVisibility() == View.VISIBLE);

        standIn.server.stop(); // the apk link answers no more
        btnUpdate.performClick();

        final TextView messages = (TextView) update.findViewById(R.id.tvMessages);
        runUntil(() -> messages.getText().toString().equals(Language.getInstance(update).getText("no_internet_connection")));
        assertTrue(btnUpdate.isEnabled());
        assertEquals(View.GONE, update.findViewById(R.id.progressLayout).getVisibility());

        TextView retry = runUntil(() -> (TextView) update.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals(Language.getInstance(update).getText("retry"), retry.getText().toString());
        retry.performClick(); // checks for the update again
        assertEquals(Language.getInstance(update).getText("checking_for_update"), messages.getText().toString());
    }
}
