/*
 * Singleton that sets up push messaging for the current activity. init creates a local broadcast
 * receiver for REGISTRATION_COMPLETE and registers it, then starts RegistrationIntentService, or
 * reports failure when Google Play services is unavailable. When the broadcast arrives, the
 * receiver logs whether the token was sent and reports success to the init listener on the UI
 * thread. If no registration id is stored yet, it also registers with GoogleCloudMessaging in a
 * background task and saves the result through GcmSender. onResume and onPause register and
 * unregister the receiver that init creates. sendToAll and sendTo hand messages to GcmSender on
 * new threads.
 */
package com.talmetec.teleyare.controllers.push.notification;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talmetec.teleyare.activities.BaseActivity;

import java.io.IOException;

public class PushNotificationController {
    public static final String TAG = "GCM";
    /**
     * Request code given to getErrorDialog; the resolution result returns to the activity under
     * this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Replaced on every getInstance call, so the receiver, service start and callbacks all use
     * whichever activity was passed last.
     */
    private BaseActivity mActivity;

    /**
     * Defaults to a no-op listener rather than null.
     */
    private PushNotificationListener mListener = PushNotificationListener.NONE;

    //################# Google api
    private GoogleCloudMessaging gcm = null;
    private String mRegistrationId = null;
    /**
     * Keeps registerReceiver from registering the same receiver twice across init and onResume;
     * onPause resets it.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Kept in a field because the receiver calls it later, after init has returned.
     */
    private PushNotificationGooglePlayInitListener mOnFinish;


    //################################## Singleton #####################################
    public static PushNotificationController mInstance;

    private PushNotificationController(BaseActivity activity) {
        mActivity = activity;
        gcm = GoogleCloudMessaging.getInstance(activity);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //################################# API methods #######################################
    public void init(@NonNull final PushNotificationGooglePlayInitListener onFinish) {
        mOnFinish = onFinish;
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                // The flag only chooses the log message; the init listener is told true either
                // way.
                if (sentToken) {
                    Log.d(TAG, "token retrieved and sent to server! You can now use gcmsender to send downstream messages to this app.");
                } else {
                    Log.e(TAG, "An error occurred while either fetching the InstanceID token,\n" +
                            "        sending the fetched token to the server or subscribing to the PubSub topic. Please try\n" +
                            "        running the sample again.");
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOnFinish.onFinishInit(true);
                    }
                });

                // An empty stored id means none has been saved yet, so a registration request is
                // made.
                if (GcmSender.getRegistrationIdToPreference(mActivity).equals("")) {
                    makeRequestFor_registrationId();
                }
            }
        };
        // Registered before the service starts, so the completion broadcast has a receiver
        // waiting.
        registerReceiver();
        // On failure the receiver stays registered and onFinishInit(false) is posted; no service
        // is started.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(mActivity, RegistrationIntentService.class);
            mActivity.startService(intent);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnFinish.onFinishInit(false);
                }
            });
        }
    }

    public void onResume() {
        registerReceiver();

    }

    /**
     * Pairs with onResume; without it the receiver would stay registered while the activity is
     * paused.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    public Dialog getGooglePlayServiceErrorDialog() {
        // Queries availability again, so the dialog reflects the current state.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        return GoogleApiAvailability.getInstance().getErrorDialog(mActivity, resultCode,
                PLAY_SERVICES_RESOLUTION_REQUEST);
    }

    //############################# send msg #################################
    public void sendToAll(final String message) {
        // A new thread per call keeps the network send off the caller's thread; no result or error
        // comes back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GcmSender.sendToAll(message);
            }
        }).start();
    }

    public void sendTo(final String registrationId, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GcmSender.send(registrationId, message);
            }
        }).start();
    }

    //#################################### Getters setters
    public void setOnPushNotificationListener(PushNotificationListener listener) {
        mListener = listener;
    }

    public String getRegistrationId() {
        return GcmSender.getRegistrationIdToPreference(mActivity);
    }


    /**
     * Reads the same stored id as the instance method, but works from any Context without the
     * singleton.
     */
    public static String getRegistrationId(Context context) {
        return GcmSender.getRegistrationIdToPreference(context);
    }

    //########################################## helpers ######################################################
    public static PushNotificationController getInstance(BaseActivity activity) {
        // Lazy creation without synchronization; gcm is obtained from the first activity passed
        // and kept afterwards.
        if (mInstance == null) {
            mInstance = new PushNotificationController(activity);
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both resolvable and unresolvable errors return false; only unresolvable ones are
            // logged here.
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void makeRequestFor_registrationId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    // Blocking network call, which is why it runs in doInBackground.
                    mRegistrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    Log.d(TAG, "########################################");
                    Log.d(TAG, "Current Device's Registration ID is: " + mRegistrationId);
                    return mRegistrationId;
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure yields null, and onPostExecute still stores that null as the
                // registration id.
                return null;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                GcmSender.setRegistrationIdToPreference(mActivity, registrationId);
            }
        }.execute();
    }

    //######################################### interfaces ############################################
    public interface PushNotificationListener {
        PushNotificationListener NONE = new PushNotificationListener() {
            @Override
            public void onReceiveMessage(String message) {

            }
        };

        void onReceiveMessage(String message);
    }

    public interface PushNotificationGooglePlayInitListener {
        /**
         * true after the registration broadcast arrives; false when Google Play services is
         * unavailable.
         */
        void onFinishInit(boolean isInitialized);
    }


    /**
     * The receiver's IntentFilter uses this nested copy, which holds the same values as the
     * top-level class.
     */
    public static class QuickstartPreferences {
        public static final String REGISTRATION_COMPLETE = "registrationComplete";
        public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    }

}
