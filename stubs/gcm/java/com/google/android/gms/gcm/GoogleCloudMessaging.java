// Stand-in for Google's GCM client com.google.android.gms.gcm.GoogleCloudMessaging (artifact
// play-services-gcm, not served; Google shut GCM down in 2019). Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Answers this install's registration id (made once, then kept), or throws as GCM did without a
     * network.
     */
    @Deprecated
    public String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        SharedPreferences preferences = mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String registrationId = preferences.getString("registrationId", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString("registrationId", registrationId).apply();
        }
        return registrationId;
    }
}
