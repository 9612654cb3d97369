/*
 * Handles push broadcasts by reading the "Message" extra. Unless the message starts with "@TEST@",
 * it posts a notification that opens RecentActionsActivity. A toast of the message is shown in
 * every case.
 */
package com.talmetec.teleyare.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.language.Language;

    public class PushReceiver extends BroadcastReceiver {
        private static final String MSG_TEST_PREFIX = "@TEST@";

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra("RequestId", -1L);
            String msg = intent.getStringExtra("Message");

            if (!m_isMessageForTest(msg)) { // ignore from message starting with "@TEST@"
                notification(context, msg);
            }
            // This runs for test messages as well, so they are still visible on screen.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        private boolean m_isMessageForTest(String msg) {
            return msg.startsWith(MSG_TEST_PREFIX);
        }

        public void notification(Context context, String msg) {
            String title=Language.getInstance(context).getText("teleyare");
            Intent intent = new Intent(context, RecentActionsActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("text",msg);
            // Using request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and each new
            // message replaces its title and text extras.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)//set icon for notification
                    .setTicker(msg)//this is the ticker text
                    .setContentTitle(title)//set the title of notification
                    .setContentText(msg)//this is notification message
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .addAction(R.mipmap.ic_launcher, "Action Button", pIntent)
                    .setContentIntent(pIntent)//set the pending intent to be fired when notification is clicked
                    .setAutoCancel(true);//this will cancel (remove) the notification when clicked
            NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new message replaces the previous notification instead of
            // adding another.
            notificationmanager.notify(0, builder.build());
        }
    }
