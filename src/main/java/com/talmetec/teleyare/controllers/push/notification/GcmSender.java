package com.talmetec.teleyare.controllers.push.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talmetec.teleyare.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps this device's registration id (under PushNotificationController.PROPERTY_REG_ID, in the
 * default preferences) and posts push messages to the push service's send address
 * (the push_send_url setting) as JSON: {"to": registration id or "/topics/global", "data": {"message": message}}.
 */
public class GcmSender {
    private static final String TAG = "GcmSender";
    private static final String TOPIC_GLOBAL = "/topics/global";

    /**
     * send and sendToAll get no Context: the address is read whenever the id is read or stored.
     */
    static String sendUrl;

    public static String getRegistrationIdToPreference(Context context) {
        return m_getPreferences(context).getString(PushNotificationController.PROPERTY_REG_ID, "");
    }

    /**
     * A null id removes the stored one.
     */
    public static void setRegistrationIdToPreference(Context context, String registrationId) {
        m_getPreferences(context).edit().putString(PushNotificationController.PROPERTY_REG_ID, registrationId).apply();
    }

    public static void sendToAll(String message) {
        send(TOPIC_GLOBAL, message);
    }

    /**
     * Blocks on the network: callers run it on their own thread.
     */
    public static void send(String registrationId, String message) {
        try {
            JSONObject jData = new JSONObject();
            jData.put("message", message);
            JSONObject jGcmData = new JSONObject();
            jGcmData.put("to", registrationId);
            jGcmData.put("data", jData);

            HttpURLConnection conn = (HttpURLConnection) new URL(sendUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(jGcmData.toString().getBytes("UTF-8"));
            outputStream.close();
            Log.d(TAG, "Message sent, response " + conn.getResponseCode());
            conn.disconnect();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to send GCM message.", e);
        }
    }

    private static SharedPreferences m_getPreferences(Context context) {
        sendUrl = context.getString(R.string.push_send_url);
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
