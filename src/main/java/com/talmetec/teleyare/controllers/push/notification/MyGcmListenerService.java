package com.talmetec.teleyare.controllers.push.notification;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.talmetec.teleyare.controllers.NotificationController;
import com.talmetec.teleyare.models.CallLogModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns incoming GCM messages into notifications. Two payload formats are handled. The old format
 * carries one JSON string under "message", and the new one carries command, message and title as
 * separate bundle keys.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    private static final String GCM_COMMAND_NOTIFICATION = "notification";
    private static final String GCM_COMMAND_COMMENT_AND_RATE = "showRateAndCommentDialog";
    private static final String GCM_COMMAND_TEST = "test";
    private static final String MSG_BASE_URL_PREFIX = "@BASE_URL@";
    private static final String MSG_TEST_PREFIX = "@TEST@";
    private static final int REQUEST_CODE_RATE_AND_COMMENT = 10;

    private NotificationController mNotificationController;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        //#################### OLD RELEASE supported
        // was not changing the format of messages
        if (m_onMessageReceive_supportOldRelease(from, data)) {
            // The new-format handler runs only when the old-format handler showed nothing. In that
            // case the same bundle is parsed again as the new format.
            return;
        }

        //#################### new release
        m_onMessageReceive_new(from, data);

    }

    /**
     * Returns true only when a notification was shown. It returns false when "message" is not JSON
     * with command, message and title, or when the command is unknown or the test command.
     */
    private boolean m_onMessageReceive_supportOldRelease(String from, Bundle data) {
        mNotificationController = new NotificationController(this);
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // check from where do we got the notification
        if (from.equals("YOUR_GCM_SENDER_ID")) {
            // The sender is matched by exact string, while topic senders are matched by prefix.
            try {
                JSONObject jsonObject = new JSONObject(message);
                String command = jsonObject.getString("command");
                String msg = jsonObject.getString("message");
                String title = jsonObject.getString("title");

                if (command.equals(GCM_COMMAND_COMMENT_AND_RATE)) {
                    JSONObject jsonCallLogModel = jsonObject.getJSONObject("callLog");
                    CallLogModel callLogModel = CallLogModel.fromJsonObject(jsonCallLogModel);
                    // The old format always passes 0 as the first argument, whereas the new format
                    // passes the parsed call log id.
                    mNotificationController.showNotificationFor_rateAndComment(0, title, msg, callLogModel, REQUEST_CODE_RATE_AND_COMMENT);
                    return true;
                } else if (command.equals(GCM_COMMAND_NOTIFICATION)) {
                    mNotificationController.showNotification(title, msg);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from.startsWith("/topics/global")) {
            // broad cast as test or ...
            // this is going to ALL devices
            try {
                JSONObject jsonObject = new JSONObject(message);
                String command = jsonObject.getString("command");
                String msg = jsonObject.getString("message");
                String title = jsonObject.getString("title");

                if (command.equals(GCM_COMMAND_NOTIFICATION)) {
                    mNotificationController.showNotification(title, msg);
                    return true;
                } else if (command.equals(GCM_COMMAND_TEST)) {
                    // we dont care what is this cause this is just fo testing
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other sender gets the raw "message" text shown as is. Returning true means the
            // new-format handler never runs for such senders.
            mNotificationController.showNotification(message);
            return true;
        }
        return false;
    }


    /**
     * Reads command, message and title straight from the bundle. For the rate-and-comment command,
     * the call log arrives as a JSON string under "extra".
     */
    private void m_onMessageReceive_new(String from, Bundle data) {
        mNotificationController = new NotificationController(this);
        String command = data.getString("command");
        String message = data.getString("message");
        String title = data.getString("title");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // check from where do we got the notification
        if (from.equals("YOUR_GCM_SENDER_ID")) {
            try {
                if (command.equals(GCM_COMMAND_COMMENT_AND_RATE)) {
                    String extra = data.getString("extra");
                    JSONObject jsonObject = new JSONObject(extra);
                    m_startCommandFor_showAndRateDialog(jsonObject, title, message);
                } else if (command.equals(GCM_COMMAND_NOTIFICATION)) {
                    mNotificationController.showNotification(title, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (from.startsWith("/topics/global")) {
            // broad cast as test or ...
            // this is going to ALL devices
            // command is null for an old-format message that the old handler did not show
            if (GCM_COMMAND_NOTIFICATION.equals(command)) {
                mNotificationController.showNotification(title, message);
            } else if (GCM_COMMAND_TEST.equals(command)) {
                // we dont care what is this cause this is just fo testing
            }
        } else {
            mNotificationController.showNotification(message);
        }
    }

    private void m_startCommandFor_showAndRateDialog(JSONObject jsonObject, String title, String msg) throws JSONException {
        CallLogModel callLogModel = CallLogModel.fromJsonObject(jsonObject);
        int callLogId = 0;
        try {
            // A non-numeric call log id falls back to 0.
            callLogId = Integer.parseInt(callLogModel.getCallLogID());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mNotificationController.showNotificationFor_rateAndComment(callLogId, title, msg, callLogModel, REQUEST_CODE_RATE_AND_COMMENT);
    }
}
