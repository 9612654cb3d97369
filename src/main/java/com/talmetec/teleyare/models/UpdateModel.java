/*
 * Carries an app-update descriptor parsed from JSON: download link, minimum and latest version
 * codes and names, release notes and a Google Play flag. It also stores, in the default
 * SharedPreferences, the latest version code the user chose not to be prompted about again.
 * fromJson builds the model. setDoNotShowVersionChecked writes lastVersionCode under one key and
 * isDoNotShowVersionChecked compares against it. Both should be called on a model whose
 * lastVersionCode is already filled.
 */
package com.talmetec.teleyare.models;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateModel implements Serializable {
    private static final String JSON_APK_LINK = "apk_link";
    private static final String JSON_MIN_VERSION_CODE = "min_version_code";
    private static final String JSON_MIN_VERSION_NAME = "min_version_name";
    private static final String JSON_LAST_VERSION_CODE = "last_version_code";
    private static final String JSON_LAST_VERSION_NAME = "last_version_name";
    private static final String JSON_WHAT_IS_NEW = "whatIsNew";
    private static final String JSON_SHOW_GOOGLE_PLAY = "showUpdateFromGooglePlay";

    /**
     * Sentinel returned from preferences when no version has ever been stored.
     */
    public static final int NULL_VERSION = -1;

    private String
            apkLink;
    /**
     * Version codes are stored as long but read from JSON with getInt.
     */
    private long minVersionCode;
    private String minVersionName;
    private long lastVersionCode;
    private String lastVersionName;
    private String whatIsNew;
    private boolean showUpdateFromGooglePlay;

    public String getApkLink() {
        return apkLink;
    }

    public void setApkLink(String url) {
        this.apkLink = url;
    }

    public long getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(long minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public String getMinVersionName() {
        return minVersionName;
    }

    public void setMinVersionName(String minVersionName) {
        this.minVersionName = minVersionName;
    }

    public long getLastVersionCode() {
        return lastVersionCode;
    }

    public void setLastVersionCode(long lastVersionCode) {
        this.lastVersionCode = lastVersionCode;
    }

    public String getLastVersionName() {
        return lastVersionName;
    }

    public void setLastVersionName(String lastVersionName) {
        this.lastVersionName = lastVersionName;
    }

    public String getWhatIsNew() {
        return whatIsNew;
    }

    public void setWhatIsNew(String whatIsNew) {
        this.whatIsNew = whatIsNew;
    }

    public boolean isShowUpdateFromGooglePlay() {
        return showUpdateFromGooglePlay;
    }

    public void setShowUpdateFromGooglePlay(boolean showUpdateFromGooglePlay) {
        this.showUpdateFromGooglePlay = showUpdateFromGooglePlay;
    }

    /**
     * Returns null when the text is not a JSON object. If a later key is missing, the exception is
     * caught after the model exists, so a partly filled model comes back. For example, without
     * "whatIsNew" the link, codes and names are set, whatIsNew stays null and the Google Play flag
     * stays false.
     */
    public static UpdateModel fromJson(String responseJson) {
        UpdateModel updateModel = null;
        try {
            JSONObject jsonObject = new JSONObject(responseJson);
            updateModel = new UpdateModel();
            updateModel.setApkLink(jsonObject.getString(JSON_APK_LINK));
            updateModel.setMinVersionCode(jsonObject.getInt(JSON_MIN_VERSION_CODE));
            updateModel.setMinVersionName(jsonObject.getString(JSON_MIN_VERSION_NAME));
            updateModel.setLastVersionCode(jsonObject.getInt(JSON_LAST_VERSION_CODE));
            updateModel.setLastVersionName(jsonObject.getString(JSON_LAST_VERSION_NAME));
            updateModel.setWhatIsNew(jsonObject.getString(JSON_WHAT_IS_NEW));
            updateModel.setShowUpdateFromGooglePlay(jsonObject.getBoolean(JSON_SHOW_GOOGLE_PLAY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateModel;
    }

    /**
     * Only one key is used, so each call overwrites the previously stored version code; commit
     * writes synchronously.
     */
    public void setDoNotShowVersionChecked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("UpdateModel:doNotShow", getLastVersionCode())
                .commit();
    }

    /**
     * True only when the stored code equals this update's lastVersionCode, so a newer version
     * shows the prompt again. The default NULL_VERSION (-1) matches only if lastVersionCode is -1.
     */
    public boolean isDoNotShowVersionChecked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("UpdateModel:doNotShow", NULL_VERSION) == getLastVersionCode();
    }
}
