/*
 * Posts two expert-online notifications and checks that each one keeps its own tap intent, so the
 * notification with id 102 opens expert 102 and not the expert posted before it. The helper builds
 * experts with only a number and a profile image address.
 */
package com.talmetec.teleyare.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talmetec.teleyare.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {

    @Test
    public void eachExpertOnlineNotificationOpensItsOwnExpert() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationController controller = new NotificationController(app);

        controller.showNotification_forOnlineExpert(101, expert(101));
        controller.showNotification_forOnlineExpert(102, expert(102));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The expert number is also passed as the notification id, so 102 finds the second
        // notification.
        Notification second = shadowOf(manager).getNotification(102);
        // The shadow exposes the intent saved inside the pending intent, so the expert extra can
        // be read without firing it.
        Intent opened = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(102, ((UserModel) opened.getSerializableExtra("EXTRA_EXPERT")).getExpertNumber());
    }

    private static UserModel expert(int number) {
        UserModel expert = new UserModel();
        expert.setExpertNumber(number);
        // The image is served from port 1 on the loopback host; none of the assertions depend on
        // it loading.
        expert.setProfileImageIDLinks("http://127.0.0.1:1/expert" + number + ".png");
        return expert;
    }
}
