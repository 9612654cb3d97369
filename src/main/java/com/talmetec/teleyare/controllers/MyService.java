/*
 * A background service handles two start actions, one running an update check and one posting a
 * notification for an expert, and exposes itself to bound clients through a local Binder. Update
 * checks go through one lazily created UpdateController, with this service as listener for checks
 * started by command. Its regular and required update callbacks write G.updateState. Bound clients
 * can get the instance, pass their own update listener, or start a check.
 */
package com.talmetec.teleyare.controllers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.messaging.MyXMPP;
import com.talmetec.teleyare.models.UpdateModel;
import com.talmetec.teleyare.models.UserModel;

import java.io.File;

public class MyService extends Service implements UpdateController.UpdateListener {
    public static final String ACTION_CHECK_FOR_UPDATE = "ACTION_CHECK_FOR_UPDATE";
    public static final String ACTION_NOTIFY_EXPERT = "ACTION_NOTIFY_EXPERT";

    @Override
    public void onUpdateRegular(UpdateModel updateModel) {
        // The regular-update flag is set only when the update model reports its do-not-show choice
        // unchecked for this context, whereas onUpdateRequired sets its flag unconditionally.
        if (!updateModel.isDoNotShowVersionChecked(this)) {
            G.updateState = UpdateController.UPDATE_STATE_REGULAR_UPDATE_AVAILABLE;
        }
    }

    @Override
    public void onUpdateRequired(UpdateModel updateModel) {
        G.updateState = UpdateController.UPDATE_STATE_REQUIRE_UPDATE_AVAILABLE;
    }

    @Override
    public void onAlreadyUpdateIsInProgress(UpdateModel updateModel, boolean isRequiredUpdate, float progressPercent) {

    }

    @Override
    public void onUpdateProgress(float progressPercent) {

    }

    @Override
    public void onUpdateError(int type, boolean isRequiredUpdate) {

    }

    @Override
    public void onUpdateNotAvailableProgress(long downloadedLengthInByte) {

    }

    @Override
    public void onUpdateFinishDownload(File downloadedAPK) {

    }

    @Override
    public void onAlreadyUpToDate() {

    }

    @Override
    public void onUpdate(UpdateModel updateModel) {

    }





    private static final String USERNAME = "demo_user";
    private static final String PASSWORD = "YOUR_PASSWORD";

    private MyXMPP xmpp;
    private UpdateController mUpdateController;
    private NotificationController mNotificationController;


    public static final String EXTRA_EXPERT = "EXTRA_EXPERT";

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, and clients call getServiceInstance on it.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // A new NotificationController is built on every start command.
        mNotificationController = new NotificationController(this);
        if(action!=null) {
            if (action.equals(ACTION_CHECK_FOR_UPDATE)) {
                m_checkForUpdate();
            } else if (action.equals(ACTION_NOTIFY_EXPERT)) {
                // The expert arrives as a Serializable extra under EXTRA_EXPERT, and its expert
                // number goes in as the first argument.
                UserModel expert = (UserModel) intent.getSerializableExtra(EXTRA_EXPERT);
                mNotificationController.showNotification_forOnlineExpert(expert.getExpertNumber(), expert);
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    //-------------------------------------------------


    private void m_xmpp_init() {
        // Creates and connects the XMPP client once per service instance, passing "onCreate" to
        // connect as given.
        if (xmpp == null) {
            xmpp = MyXMPP.getInstance(this, getString(R.string.xmpp_domain), USERNAME, PASSWORD);
            xmpp.connect("onCreate");
        }
    }

    private void m_action_startDownloadAPK(Intent intent) {

    }


    //.........................

    private void m_checkForUpdate() {
        // This service becomes the listener before the check starts, so the check's callbacks
        // reach it.
        getUpdateController().setOnUpdateListener(this);
        getUpdateController().checkForUpdates();
    }

    //------------------------

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service object, so bound clients in the same process call its methods
         * directly.
         */
        public MyService getServiceInstance(){
            return MyService.this;
        }
    }

    //... binder
    private final IBinder mBinder = new LocalBinder();
    public void registerClient(UpdateController.UpdateListener updateListener) {
        // Goes through the lazily created controller, so it works before any update check has run.
        getUpdateController().setOnUpdateListener(updateListener);
    }

    public UpdateController getUpdateController() {
        // Built on first use with this service as context, then reused for the life of the service
        // instance.
        if (mUpdateController == null)
            mUpdateController = new UpdateController(this);
        return mUpdateController;
    }
    public void checkForUpdate() {
        // Unlike the start-command path, no listener is set here before checking.
        getUpdateController().checkForUpdates();
    }

}
