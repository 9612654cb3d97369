/*
 * Builds and posts Android status-bar notifications through NotificationManager. When callers pass
 * null, it fills in a localized default title, an empty body, and an intent that opens
 * RecentActionsActivity. The shorter showNotification overloads each forward to a longer one,
 * ending in the six-argument version that does all the work. The expert-online and
 * rate-and-comment helpers build their own target Intent and hand it to that same method.
 * setVibration only stores a flag that isEnableVibration returns.
 */
package com.talmetec.teleyare.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CommentActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.RecentActionsActivity;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.models.UserModel;

public class NotificationController {

    private boolean mIsEnableVibration;
    private Context mContext;
    private final Language mLanguage;

    public NotificationController(Context context) {
        mLanguage = Language.getInstance(context);
        mContext = context;
    }

    /**
     * Posting with an id already in use replaces the earlier notification with that id. Every call
     * through the shorter overloads uses id 0, so each one replaces the previous one.
     */
    public void showNotification(int notificationId, String title, String messageBody, Bitmap bitmapLargeIcon, Intent intent, int requestCode) {
        Language language = Language.getInstance(mContext);
        // A null title falls back to the localized "teleyare" text, looked up fresh from Language
        // for each call.
        if (title == null) {
            title = language.getText("teleyare");
        }
        if (intent == null) {
            intent = new Intent(mContext, RecentActionsActivity.class);
            // With CLEAR_TOP, if RecentActionsActivity is already in the task, the activities
            // above it are closed rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Both the collapsed content text and the expanded big text use this value, so a null body
        // becomes an empty line in both.
        if (messageBody == null) {
            messageBody = "";
        }

        //pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        //sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);/*Notification-Uri*/

        // The builder receives the one-shot PendingIntent made above. Android matches
        // PendingIntents by request code and intent, ignoring extras. Without UPDATE_CURRENT, a
        // matching existing one keeps its old extras.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        if (bitmapLargeIcon != null) {
            notificationBuilder.setLargeIcon(bitmapLargeIcon);
        }
        notificationBuilder.setContentTitle(title);

        // BigTextStyle shows the whole body when the notification is expanded, while
        // setContentText gives the one-line collapsed form.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(messageBody);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentText(messageBody).setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        final Notification notification = notificationBuilder.build();
        // The default vibration and sound are OR'd into defaults after build(), so they are added
        // to the explicit sound URI set on the builder.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;//sound
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Uses notification id 0, so each call replaces the previous notification posted through this
     * path.
     */
    public void showNotification(String title, String messageBody, Bitmap bitmapLargeIcon, Intent intent, int requestCode) {
        showNotification(0, title, messageBody, bitmapLargeIcon, intent, requestCode);
    }

    public void showNotification(String title, String messageBody, Intent intent, int requestCode) {
        showNotification(title, messageBody, null, intent, requestCode);
    }

    /**
     * A null title here triggers the localized default title in the full method, and request code
     * 0 is used.
     */
    public void showNotification(String messageBody) {
        showNotification(null, messageBody, null, 0);
    }

    public void showNotification(String title, String messageBody) {
        showNotification(title, messageBody, null, 0);
    }

    /**
     * The avatar comes from the disk cache keyed by the expert's profile image links. If it yields
     * null, the notification is shown without a large icon. The notification id is also the
     * request code, so each expert's notification keeps its own PendingIntent and extras.
     */
    public void showNotification_forOnlineExpert(int notificationId, UserModel expert) {
        Intent intentToExpertPage = new Intent(mContext, ExpertProfileActivity.class);
        intentToExpertPage.putExtra(ExpertProfileActivity.EXTRA_EXPERT, expert);
        Bitmap avatar = new CacheController(G.DIR_CACHE).get(expert.getProfileImageIDLinks());
        showNotification(
                notificationId,
                expert.getFullName(),
                mLanguage.getText("expert_is_online_now"),
                avatar,
                intentToExpertPage,
                notificationId);
    }

    /**
     * The caller picks the notification id and request code separately. The target comes from
     * CommentActivity.getIntent with the call log and a true flag.
     */
    public void showNotificationFor_rateAndComment(int id, String title, String messageBody, CallLogModel callLogModel, int requestCodeRateAndComment) {
        Intent intent = CommentActivity.getIntent(mContext, callLogModel, true);
        showNotification(id, title, messageBody, null, intent, requestCodeRateAndComment);
    }

    /**
     * <p>Set whether to enable or disable vibration</p>
     *
     * @param isEnableVibration value of flag vibration
     */
    public void setVibration(boolean isEnableVibration) {
        mIsEnableVibration = isEnableVibration;
    }

    /**
     * <p>Enable or disable vibration</p>
     *
     * @return boolean flag value of vibration
     */
    public boolean isEnableVibration() {
        return mIsEnableVibration;
    }


}
