/*
 * Checks a remote endpoint for a newer app version, downloads the new APK and hands it to the
 * system installer. checkForUpdates starts a background task that fetches the latest-version JSON,
 * parses it into mUpdateModel and compares its minimum and latest version codes with the installed
 * versionCode. The result is reported to the UpdateListener from onPostExecute. Downloads go
 * through a DownloadController whose callbacks are forwarded to the same listener. mUpdateModel is
 * shared state: the check sets it, and startDownloadUpdate, m_isRequiredUpdate and
 * setDoNotShowUpdateForThisVersion read it. A listener must be set before checkForUpdates, or no
 * check starts.
 */
package com.talmetec.teleyare.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.download.DownloadController;
import com.talmetec.teleyare.controllers.download.DownloadListener;
import com.talmetec.teleyare.models.UpdateModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateController {

    public static final int UPDATE_STATE_THERE_IS_NOT_ANY_UPDATE = 0;
    public static final int UPDATE_STATE_REGULAR_UPDATE_AVAILABLE = 1;
    public static final int UPDATE_STATE_REQUIRE_UPDATE_AVAILABLE = 2;
    /**
     * Passed to UpdateListener.onUpdateError as errorReason, so listeners can tell a failed
     * version check (2) from a failed download (3).
     */
    private static final int ERROR_CHECK_FOR_UPDATE_CONNECTION_FAILED = 2;
    private static final int ERROR_DOWNLOAD_CONNECTION_FAILED = 3;
    private Context mContext;
    private UpdateModel mUpdateModel;
    /**
     * Created once in the constructor and reused for every download. Its callbacks are forwarded
     * to mUpdateListener.
     */
    private DownloadController mDownloadController;
    private UpdateListener mUpdateListener;
    /**
     * Non-null while a version check is running. checkForUpdates uses it to avoid starting a
     * second check, and onPostExecute clears it.
     */
    private MyCheckForUpdateAsyncTask mMyCheckUpdateAsyncTask;

    public UpdateController(Context context) {
        mContext = context;
        m_initDownloadController();
    }

    /**
     * If a download is already running, the listener gets the current model, the required flag and
     * the progress, and no new check starts. Otherwise a check starts only when a listener is set
     * and no earlier check is pending.
     */
    public void checkForUpdates() {
        if (mDownloadController.isDownloading()) {
            mUpdateListener.onAlreadyUpdateIsInProgress(mUpdateModel, m_isRequiredUpdate(), mDownloadController.getProgress());
        } else {
            if (mUpdateListener != null && mMyCheckUpdateAsyncTask == null) {
                mMyCheckUpdateAsyncTask = new MyCheckForUpdateAsyncTask();
                mMyCheckUpdateAsyncTask.execute();
            }
        }
    }

    public void setOnUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void installUpdate(File apkFile) {
        installUpdate(null, apkFile);
    }

    /**
     * With no activity, the context given to the constructor launches the installer.
     * FLAG_ACTIVITY_NEW_TASK lets that work when the context is not an Activity.
     */
    public void installUpdate(Activity activity, File apkFile) {
        Context context;
        if (activity == null)
            context = mContext;
        else
            context = activity;
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(promptInstall); // triggers the request to install the app, outside of Play Store
    }

    /**
     * Does nothing until a check has produced a model, because the APK link comes from
     * mUpdateModel.
     */
    public void startDownloadUpdate() {
        if (mUpdateModel != null) { //if there is a new version
            mDownloadController.startDownload(mUpdateModel.getApkLink());
        }
    }

    public void stopDownloadingUpdate() {
        mDownloadController.stopDownloading();
    }

    /**
     * Returns 0 if the package lookup fails. Every version comparison then treats the app as older
     * than any positive version code.
     */
    public int getCurrentVersionCode() {
        int version = 0;
        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getCurrentVersionName() {
        String version = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public boolean isUpdating() {
        return mDownloadController.isDownloading();
    }

    /**
     * Only a true value with a known model is persisted through the model. Passing false changes
     * nothing.
     */
    public void setDoNotShowUpdateForThisVersion(boolean isDoNotShow) {
        if (isDoNotShow && mUpdateModel != null) {
            mUpdateModel.setDoNotShowVersionChecked(mContext);
        }
    }

    /**
     * Sends a GET carrying the platform's http.agent user agent and a bearer token from
     * Social.getInstance(mContext).getToken(). getResponseCode forces the request before the body
     * is read. Lines are appended with no separators, so the returned text is the body with its
     * line breaks removed. For an error status, getInputStream throws. The task's catch block
     * turns that into STATE_ON_ERROR.
     */
    private String m_makeRequest(String restURL) throws Exception {
        URL url = new URL(restURL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", System.getProperty("http.agent"));
        con.setRequestProperty("Authorization", "Bearer " + Social.getInstance(mContext).getToken());
        con.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));

        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    /**
     * Expects a map of String keys to maps of String to String and builds nested JSON from it,
     * e.g. {"a": {"b": "c"}}. Any other shape fails at the casts with a ClassCastException.
     */
    private JSONObject getJsonObjectFromMap(Map params) throws JSONException {
        //iterate the parameters and add them to JSON
        Iterator iter = params.entrySet().iterator();
        JSONObject holder = new JSONObject();

        while (iter.hasNext()) {
            Map.Entry pairs = (Map.Entry) iter.next();
            String key = (String) pairs.getKey();
            Map m = (Map) pairs.getValue();

            JSONObject data = new JSONObject();
            Iterator iter2 = m.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry pairs2 = (Map.Entry) iter2.next();
                data.put((String) pairs2.getKey(), (String) pairs2.getValue());
            }
            holder.put(key, data);
        }
        return holder;
    }

    /**
     * Each callback checks for a null listener because setOnUpdateListener may run after
     * construction. A download error is reported as ERROR_DOWNLOAD_CONNECTION_FAILED, together
     * with whether the pending update is mandatory.
     */
    private void m_initDownloadController() {
        mDownloadController = new DownloadController();
        mDownloadController.setOnDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadFinish(File file, boolean isThisTheFileWasDownloadedEarlier) {
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateFinishDownload(file);
                }
            }

            @Override
            public void onDownloadProgress(float progress) {
                if (mUpdateListener != null)
                    mUpdateListener.onUpdateProgress(progress);
            }

            @Override
            public void onDownloadNotAvailableProgress(long downloadedLength) {
                if (mUpdateListener != null)
                    mUpdateListener.onUpdateNotAvailableProgress(downloadedLength);
            }

            @Override
            public void onDownloadError(Exception e) {
                if (mUpdateListener != null)
                    mUpdateListener.onUpdateError(ERROR_DOWNLOAD_CONNECTION_FAILED, m_isRequiredUpdate());
            }
        });
    }

    /**
     * An update is mandatory when the installed version code is below the model's minimum version
     * code. Example: installed 10, minimum 12 gives true. The result is false while no model has
     * been loaded.
     */
    private boolean m_isRequiredUpdate() {
        return mUpdateModel != null && getCurrentVersionCode() < mUpdateModel.getMinVersionCode();
    }

    public interface UpdateListener {

        void onUpdate(UpdateModel updateModel);

        void onUpdateRegular(UpdateModel updateModel);

        void onUpdateRequired(UpdateModel updateModel);

        void onUpdateError(int errorReason, boolean isRequiredUpdate);

        void onAlreadyUpdateIsInProgress(UpdateModel updateModel, boolean requiredUpdate, float progress);

        void onAlreadyUpToDate();

        void onUpdateProgress(float progress);

        void onUpdateNotAvailableProgress(long l);

        void onUpdateFinishDownload(File file);
    }

    /**
     * Performs the network check off the main thread and returns one of the STATE_ON_* codes.
     * onPostExecute then turns that code into listener callbacks on the main thread.
     */
    private class MyCheckForUpdateAsyncTask extends AsyncTask<Void, Void, Integer> {

        private static final int STATE_ON_UPDATE = 0;
        private static final int STATE_ON_TIMEOUT = 1;
        private static final int STATE_ON_ERROR = 2;
        private static final int STATE_ON_ALREADY_UP_TO_DATED = 3;

        private Exception mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = null;
            try {
                String responseJson;
                responseJson = m_makeRequest(G.BASE_URL_MOBILE_API_v1 + "getLatestVersion");
                if (responseJson != null) {
                    // Overwrites the shared model on the worker thread. Later calls such as
                    // startDownloadUpdate see the newest response.
                    mUpdateModel = UpdateModel.fromJson(responseJson);

                    // A response that does not parse into a model yields STATE_ON_TIMEOUT, which
                    // onPostExecute ignores without telling the listener.
                    if (mUpdateModel == null) {
                        return STATE_ON_TIMEOUT;
                    } else {
                        // onUpdate is called here on the worker thread, before the state-specific
                        // callback that follows on the main thread.
                        if (mUpdateListener != null)
                            mUpdateListener.onUpdate(mUpdateModel);

                        // Example with installed 10: minimum 12 gives STATE_ON_UPDATE (required).
                        // Minimum 8 with latest 11 also gives STATE_ON_UPDATE (regular). Minimum 8
                        // with latest 10 gives STATE_ON_ALREADY_UP_TO_DATED.
                        if (mUpdateModel.getMinVersionCode() > getCurrentVersionCode())
                            return STATE_ON_UPDATE;
                        else if (mUpdateModel.getLastVersionCode() > getCurrentVersionCode())
                            return STATE_ON_UPDATE;
                        else
                            return STATE_ON_ALREADY_UP_TO_DATED;
                    }
                }
            } catch (Exception e) {
                // Every failure, including network errors and HTTP error statuses, ends here. It
                // is tracked, logged, stored in mException and reported as STATE_ON_ERROR.
                G.trackException(mContext, new MyException(e));
                Log.e("***", "******* Check for Update error");
                mException = e;
                return STATE_ON_ERROR;
            }
            mMyCheckUpdateAsyncTask = null;
            return result;
        }

        @Override
        protected void onPostExecute(Integer state) {
            switch (state) {
                case STATE_ON_TIMEOUT:
                    break;

                case STATE_ON_ERROR:
                    mUpdateListener.onUpdateError(ERROR_CHECK_FOR_UPDATE_CONNECTION_FAILED, m_isRequiredUpdate());
                    break;

                case STATE_ON_UPDATE:
                    m_onUpdate();
                    break;
                case STATE_ON_ALREADY_UP_TO_DATED:
                    mUpdateListener.onAlreadyUpToDate();
                    break;
            }
            // Clearing the guard lets the next checkForUpdates start a fresh check.
            mMyCheckUpdateAsyncTask = null;
        }

        /**
         * Both the required and the regular case return STATE_ON_UPDATE, so the choice between
         * them is made here with m_isRequiredUpdate.
         */
        private void m_onUpdate() {
            if (m_isRequiredUpdate()) {
                mUpdateListener.onUpdateRequired(mUpdateModel);
            } else {
                mUpdateListener.onUpdateRegular(mUpdateModel);
            }
        }
    }
}
