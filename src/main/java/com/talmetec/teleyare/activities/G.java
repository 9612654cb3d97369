package com.talmetec.teleyare.activities;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.MyException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The app's global state. The server addresses come from the server_base_url setting and the
 * folders from the app's external files storage; both are set in onCreate, before any screen.
 */
public class G extends Application {

    public static String BASE_URL;
    public static String BASE_URL_COMMON_API_v1;
    public static String BASE_URL_MOBILE_API_v0;
    public static String BASE_URL_MOBILE_API_v1;
    public static String BASE_URL_MOBILE_API_v2;

    public static String DIR_APP;
    public static String DIR_CACHE;
    public static String DIR_LANG;
    public static String DIR_FINAL;
    public static String DIR_TEMP;
    public static String DIR_DATABASE;

    /** The server's time; ModuleWebservice sets it from each reply's Date header. */
    public static volatile long serverTimeInMilliSecond = System.currentTimeMillis();

    /** 0 no update, 1 an update is available, 2 an update is required. */
    public static volatile int updateState = 0;

    private static SQLiteDatabase sDB;

    @Override
    public void onCreate() {
        super.onCreate();
        BASE_URL = getString(R.string.server_base_url);
        BASE_URL_COMMON_API_v1 = BASE_URL + "common/api/v1/";
        BASE_URL_MOBILE_API_v0 = BASE_URL + "mobile/api/v0/";
        BASE_URL_MOBILE_API_v1 = BASE_URL + "mobile/api/v1/";
        BASE_URL_MOBILE_API_v2 = BASE_URL + "mobile/api/v2/";

        // null while the external storage is not mounted
        File root = getExternalFilesDir(null);
        DIR_APP = new File(root != null ? root : getFilesDir(), "teleyare").getPath();
        DIR_CACHE = DIR_APP + "/cache";
        DIR_LANG = DIR_APP + "/lang";
        DIR_FINAL = DIR_APP + "/final";
        DIR_TEMP = DIR_APP + "/temp";
        DIR_DATABASE = DIR_APP + "/database";
    }

    /** Opens the database (under DIR_DATABASE) on first use and again after closeDB(). */
    public static synchronized SQLiteDatabase getDB(Context context) {
        if (sDB == null || !sDB.isOpen()) {
            new File(DIR_DATABASE).mkdirs();
            sDB = SQLiteDatabase.openOrCreateDatabase(new File(DIR_DATABASE, "teleyare.db"), null);
        }
        return sDB;
    }

    public static synchronized void closeDB() {
        if (sDB != null) {
            sDB.close();
            sDB = null;
        }
    }

    /** Logs the exception and appends it to DIR_APP/exceptions.log, from any thread. */
    public static synchronized void trackException(Context context, MyException e) {
        Log.e("G", "tracked exception", e);
        try {
            FileUtils.writeStringToFile(new File(DIR_APP, "exceptions.log"),
                    new Date() + " " + Log.getStackTraceString(e) + "\n", "UTF-8", true);
        } catch (IOException ignored) {
            // the log line above is all that can be kept
        }
    }
}
