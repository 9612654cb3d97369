package com.talmetec.teleyare.controllers.push.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers this device with GCM, stores the registration id through GcmSender and always ends with
 * the local REGISTRATION_COMPLETE broadcast, which PushNotificationController.init waits for.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Same sender id as MyGcmListenerService and PushNotificationController.
            String registrationId = GoogleCloudMessaging.getInstance(this).register("YOUR_GCM_SENDER_ID");
            Log.i(TAG, "GCM Registration Token: " + registrationId);
            GcmSender.setRegistrationIdToPreference(this, registrationId);
            // The backend has no endpoint for the token: storing it is all there is to send.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
