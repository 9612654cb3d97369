/*
 * Feeds push messages into MyGcmListenerService by starting it with an intent that carries the
 * message's data as extras. The resulting notification is then read from the shadow
 * NotificationManager. The tests check that a plain notification command shows its title and text,
 * and that a rate-and-comment command opens CommentActivity for the call named in its JSON extra.
 * They also check that an old-format test message sent to the global topic posts no notification.
 */
package com.talmetec.teleyare.controllers.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talmetec.teleyare.activities.CommentActivity;
import com.talmetec.teleyare.models.CallLogModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Delivers a message as GCM does: "from" and the message's data as extras. */
    private Notification deliver(Intent message, int notificationId) {
        // Each delivery builds and starts a fresh service with start id 1, and then looks the
        // notification up by the id the caller expects.
        Robolectric.buildService(MyGcmListenerService.class, message.putExtra("from", "YOUR_GCM_SENDER_ID"))
                .create().startCommand(0, 1);
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(notificationId);
    }

    @Test
    public void aDeliveredMessageShowsItsNotification() {
        // A plain notification command is posted under id 0, which is passed here for the lookup.
        Notification notification = deliver(new Intent()
                .putExtra("command", "notification")
                .putExtra("title", "Teleyare")
                .putExtra("message", "A new expert joined"), 0);

        assertEquals("Teleyare", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new expert joined", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theRateAndCommentMessageOpensCommentActivityForThatCall() {
        // This command is posted under the callLogID from its extra, 739, so it is looked up by
        // that number.
        Notification notification = deliver(new Intent()
                .putExtra("command", "showRateAndCommentDialog")
                .putExtra("title", "")
                .putExtra("message", "How was your call?")
                .putExtra("extra", "{\"id\":\"157\",\"fullname\":\"Sample Expert\",\"avatar\":\"\",\"title\":\"\","
                        + "\"rate\":\"0\",\"callLogID\":\"739\",\"uuid\":\"c0b97f14\",\"date\":1462449693,"
                        + "\"cost\":\"533\",\"duration\":\"64\"}"), 739);

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CommentActivity.class.getName(), opened.getComponent().getClassName());
        // The call log parsed from the extra travels as the EXTRA_USER serializable, and its
        // callLogID must match the JSON's 739.
        assertEquals("739", ((CallLogModel) opened.getSerializableExtra("EXTRA_USER")).getCallLogID());
    }

    @Test
    public void anOldFormatTestMessageToAllDevicesShowsNothing() {
        // Here the whole payload is a JSON string inside message instead of separate extras, and
        // it comes from the global topic.
        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("from", "/topics/global")
                .putExtra("message", "{\"command\":\"test\",\"message\":\"\",\"title\":\"\"}")).create().startCommand(0, 1);

        // size() counts every posted notification, so zero means the message was dropped without
        // showing anything.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
