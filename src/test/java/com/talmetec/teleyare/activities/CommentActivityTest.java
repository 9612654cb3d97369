package com.talmetec.teleyare.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.NotificationController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CallLogModel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theRateAndCommentSentFromTheNotificationStayOnTheServerUntilRemoved() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        social.setUserUuId("c0b97f14-dba5-11e5-b"); // Sara, whose 610 s call 5004 she rated 4 (stubs/server/data.json)
        // the call log as the rate-and-comment push carries it
        CallLogModel call = CallLogModel.fromJsonObject(new JSONObject("{\"id\": \"5004\", \"fullname\": \"Maryam Nouri\", "
                + "\"avatar\": \"\", \"cost\": 880, \"callLogID\": \"5004\", \"title\": \"\", \"duration\": \"610\", "
                + "\"uuid\": \"e1a00006-fff9-11e5-a\", \"date\": 1790010000}"));
        // Shows the rate-and-comment notification with id 5004 for this call, as a push would.
        new NotificationController(getApplication()).showNotificationFor_rateAndComment(5004, "", "", call, 10);
        NotificationManager notifications = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's pending intent keeps the intent it was made from; the screen is built
        // from it as if the user had tapped.
        Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(5004).contentIntent).getSavedIntent();
        CommentActivity rate = Robolectric.buildActivity(CommentActivity.class, fromNotification).setup().get();

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        ((EditText) rate.findViewById(R.id.etComment)).setText("Too short");
        // btnLogin is the button that sends the rating and comment.
        rate.findViewById(R.id.btnLogin).performClick();
        // The screen finishes only after the server has taken the comment.
        runUntil(rate::isFinishing);
        // Rate 2 and the text "Too short" must both be stored on the server.
        assertEquals("2 Too short", m_commentOn(5004).getInt("rate") + " " + m_commentOn(5004).getString("comment"));

        // CallLogCommentFragment opens the call this way: the comment waits for confirmation and can be removed
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        CommentActivity.startActivity(caller, call);
        final CommentActivity edit = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Remove appears once the screen has loaded the existing comment from the server.
        runUntil(() -> edit.findViewById(R.id.btnRemove).getVisibility() == View.VISIBLE);
        assertEquals("Too short", ((EditText) edit.findViewById(R.id.etComment)).getText().toString());
        assertEquals(Language.getInstance(edit).getText("waiting_to_confirm"),
                ((TextView) edit.findViewById(R.id.tvWaitingForConfirm)).getText().toString());
        edit.findViewById(R.id.btnRemove).performClick();
        runUntil(edit::isFinishing);
        assertNull(m_commentOn(5004));
    }

    @Test
    public void aRemoveThatFailsCanBeTriedAgain() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        social.setUserUuId("c0b97f14-dba5-11e5-a"); // Ali, who commented on his call 5001 (stubs/server/data.json)
        CallLogModel call = CallLogModel.fromJsonObject(new JSONObject("{\"id\": \"5001\", \"fullname\": \"Maryam Hosseini\", "
                + "\"avatar\": \"\", \"cost\": 600, \"callLogID\": \"5001\", \"title\": \"\", \"duration\": \"320\", "
                + "\"uuid\": \"e1a00001-fff9-11e5-a\", \"date\": 1789900000}"));
        final CommentActivity edit = Robolectric.buildActivity(CommentActivity.class,
                CommentActivity.getIntent(getApplication(), call, false)).setup().get();
        runUntil(() -> edit.findViewById(R.id.btnRemove).getVisibility() == View.VISIBLE);

        // With the server stopped, the remove request fails.
        standIn.server.stop();
        edit.findViewById(R.id.btnRemove).performClick();
        // Waits until the snackbar's text view exists, which is how the failure is shown.
        runUntil(() -> edit.findViewById(android.support.design.R.id.snackbar_text));
        // The loading view is hidden again and Remove stays enabled, so the user can try again.
        assertEquals(View.GONE, edit.findViewById(R.id.loadingView).getVisibility());
        assertTrue(edit.findViewById(R.id.btnRemove).isEnabled());
    }

    /** The server's comment on that call, or null. */
    private JSONObject m_commentOn(int callLogId) {
        // optInt gives 0 when callLogID is missing, so such entries never match a real id.
        for (JSONObject comment : standIn.server.recorded("callComments"))
            if (comment.optInt("callLogID") == callLogId)
                return comment;
        return null;
    }
}
