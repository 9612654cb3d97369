/*
 * Keeps the user's profile, session token, server base URL, language, gender and install flags in
 * the "Prefs" SharedPreferences file, as getter/setter pairs whose setters commit with apply().
 * Callers usually go through getInstance, which lazily creates one shared instance. installApp
 * rebuilds the app directories and SQLite tables and seeds three language rows. signOut clears the
 * stored profile, deletes the local photo and the my_account rows, and returns to
 * RecentActionsActivity. remindExpertWhenOnline schedules an alarm that starts MyService for an
 * expert when that expert's next online period begins.
 */
package com.talmetec.teleyare.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.RecentActionsActivity;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class Social {
    /**
     * The FA, IRAZ and IRKR values are written into the date column of the language rows that
     * installApp seeds.
     */
    private static final long EN_MODIFIED_DATE = 1469284916L;
    private static final long FA_MODIFIED_DATE = 1469286666L;
    private static final long IRAZ_MODIFIED_DATE = 1468133375L;
    private static final long IRKR_MODIFIED_DATE = 1467720005L;

    /**
     * Shared instance handed out by getInstance. Its preferences and editor are bound once, when
     * it is first created.
     */
    private static Social mInstance;
    /**
     * One editor is reused by every setter, and each setter calls apply() itself, so writes
     * persist asynchronously one by one.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences shared;
    private Context mContext;
    private ArrayList<String> mUserTypes;
    private Language mLanguage;

    public Social(Context c) {
        mContext = c;
        shared = c.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        editor = shared.edit();
        mLanguage = Language.getInstance(c);
    }


    public String getUserUuid() {
        // Returns "0" when no id has been stored. After sign-out it returns the empty string that
        // setUserUuId("") wrote.
        return shared.getString("_USERID", "0");
    }


    public String getPhoneNumber() {
        return shared.getString("_PHONENUMBER", "0");
    }

    public void setPhoneNumber(String phoneNumber) {
        editor.putString("_PHONENUMBER", phoneNumber);
        editor.apply();
    }


    public String getBaseUrl() {
        // If no URL was ever stored, this returns whatever G.BASE_URL currently holds.
        return shared.getString("_BASEURL", G.BASE_URL);
    }

    public void setBaseUrl(String _baseUrl) {
        editor.putString("_BASEURL", _baseUrl);
        // G.BASE_URL is updated at once, so code reading the static field sees the new URL without
        // going through preferences.
        G.BASE_URL = _baseUrl;
        editor.apply();
    }


    public String getUserPhotoUrl() {
        return shared.getString("_AVATAR", "");
    }
    public void setUserPhotoUrl(String userPhotoUrl) {
        editor.putString("_AVATAR", userPhotoUrl).apply();
    }



    public String getToken() {
        return shared.getString("_TOKEN", "");
    }


    public void setToken(String token) {
        editor.putString("_TOKEN", token);
        editor.apply();
    }

    public boolean isNewRegisteredUser(){
        return shared.getBoolean("Social:isNewRegisteredUser", false);
    }

    public void setNewRegisteredUser(boolean isNewRegisteredUser){
        editor.putBoolean("Social:isNewRegisteredUser", isNewRegisteredUser);
        editor.apply();
    }


    public long getCredit() {
        long l = 0;
        try {
            // Credit is stored as text. The strings "null" and "" become 0, and any other
            // unparsable text, such as "12.5", is caught and also yields 0. The empty credit
            // written by clearUserProfile therefore reads back as 0.
            String _CREDIT = shared.getString("_CREDIT", "0");
            if (_CREDIT.equals("null") || _CREDIT.equals("")) {
                _CREDIT = "0";
            }
            l = Long.parseLong(_CREDIT);
        } catch (NumberFormatException e) {
        }
        return l;
    }


    public void setCredit(String credit) {
        editor.putString("_CREDIT", credit);
        editor.apply();
    }

    public String getFullName() {
        // Joins the two trimmed parts with one space, so a name "Ali" with no family name gives
        // "Ali " and two empty parts give " ".
        return getName().trim() + " " + getFamily().trim();
    }

    public String getName() {
        return shared.getString("_NAME", "").trim();
    }

    public void setName(String _NAME) {
        // A null name is ignored and the old value stays. clearUserProfile passes "" to really
        // erase it.
        if (_NAME != null) {
            editor.putString("_NAME", _NAME.trim());
            editor.apply();
        }
    }

    public String getFamily() {
        return shared.getString("_FAMILY", "").trim();
    }

    public void setFamily(String _FAMILY) {
        if (_FAMILY != null) {
            editor.putString("_FAMILY", _FAMILY.trim());
            editor.apply();
        }
    }

    public void installApp() {


        // The database is closed before the app folder is deleted and the directory tree is
        // rebuilt.
        G.closeDB();
        /*Delete app folder if exists*/
        File f = new File(G.DIR_APP);
        if (f.exists()) {
            Helper.deleteDirectory(f);
        }

        new File(G.DIR_DATABASE).mkdirs();
        new File(G.DIR_APP).mkdirs();
        new File(G.DIR_CACHE).mkdirs();
        new File(G.DIR_LANG).mkdirs();
        new File(G.DIR_TEMP).mkdirs();
        new File(G.DIR_FINAL).mkdirs();


        // A .nomedia file makes Android's media scanner skip this folder, so cached images do not
        // appear in gallery apps.
        File noMediaFile = new File(G.DIR_APP + "/", ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
                Log.i("LOG", "create nomedia file");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*Build Database if don`t exists*/

        G.getDB(mContext).execSQL("CREATE  TABLE  IF NOT EXISTS language (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT, abbr TEXT, version INTEGER, flag TEXT, date INTEGER, def INTEGER, direction TEXT )");
        // IF NOT EXISTS leaves any existing table and its rows untouched.
        G.getDB(mContext).execSQL("CREATE  TABLE  IF NOT EXISTS my_account (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , fullname TEXT, phone_number TEXT, avatar text, credit TEXT )");
        G.getDB(mContext).execSQL("CREATE  TABLE  IF NOT EXISTS categories (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , title TEXT, comment TEXT, user_id INTEGER, date INTEGER, sub_cat INTEGER, image TEXT )");

        /*Insert default value for default language to DB*/

        G.getDB(mContext).execSQL("INSERT INTO language (name,abbr,version,flag,date,def,direction) VALUES ('language_farsi','fa','0','http://core.app-host.example/assets/files/img/1456743257174241.jpg','" + FA_MODIFIED_DATE + "','1','rtl')");
        // Each seeded language gets version 0, def 1 and rtl direction. Its date comes from the
        // constants declared at the top of the class.
        G.getDB(mContext).execSQL("INSERT INTO language (name,abbr,version,flag,date,def,direction) VALUES ('language_azari','iraz','0','http://core.app-host.example/assets/files/img/1456744840222897.jpg','" + IRAZ_MODIFIED_DATE + "','1','rtl')");
        G.getDB(mContext).execSQL("INSERT INTO language (name,abbr,version,flag,date,def,direction) VALUES ('language_kurdi','irkr','0','http://core.app-host.example/assets/files/img/1456744992588256.jpg','" + IRKR_MODIFIED_DATE + "','1','rtl')");

        // Copies any missing bundled .lng files into G.DIR_LANG, and then Farsi becomes the stored
        // current language.
        initializeLanguages();

        this.setLanguage("fa");
    }

    public Boolean getAutoLoginStatus() {
        return shared.getBoolean("_AUTOLOGIN", false);
    }

    public void setAutoLoginStatus(Boolean _AUTOLOGIN) {
        editor.putBoolean("_AUTOLOGIN", _AUTOLOGIN);
        editor.apply();
        Log.i("LOG", "changed auto login= " + _AUTOLOGIN);
    }

    /**
     * installApp never sets this flag, so it stays false until setInstalledStatus(true) is called.
     */
    public Boolean isInstalled() {
        return shared.getBoolean("_INSTALLED", false);
    }

    public void setInstalledStatus(Boolean _INSTALLED) {
        editor.putBoolean("_INSTALLED", _INSTALLED);
        editor.apply();
    }

    public Boolean getTermsStatus() {
        return shared.getBoolean("_Terms", false);
    }

    public void setTermsStatus(Boolean _Status) {
        editor.putBoolean("_Terms", _Status);
        editor.apply();
    }

    public String getDirection() {
        return shared.getString("_DIRECTION", "rtl");
    }

    public void setDirection(String _Direction) {
        // The concatenation turns a null argument into the literal text "null" rather than storing
        // null.
        editor.putString("_DIRECTION", "" + _Direction);
        editor.apply();
    }

    public String getLanguage() {
        return shared.getString("_LANGUAGE", "fa");
    }

    public void setLanguage(String _Language) {
        editor.putString("_LANGUAGE", "" + _Language);
        editor.apply();
    }

    public int getAppVersion() {
        // Returns -1 when no version has ever been stored.
        return shared.getInt("_APPVERSION", -1);
    }

    public void setAppVersion(int _AppVersion) {
        editor.putInt("_APPVERSION", _AppVersion);
        editor.apply();
    }

    /**
     * As with direction, a null id is stored as the text "null".
     */
    public void setUserUuId(String userId) {
        editor.putString("_USERID", "" + userId);
        Log.i("LOG", "set user id ; userId= " + userId);
        editor.apply();
    }


    public void signOut(final BaseActivity activity, final boolean withConfirmDialog) {

        // With the confirm dialog, sign-out runs only from the positive button; the negative
        // button just closes the dialog.
        if (withConfirmDialog) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(mLanguage.getText("sign_out"));
            alertDialog.setMessage(mLanguage.getText("explain_do_you_want_to_sign_out"));
            alertDialog.setPositiveButton(mLanguage.getText("yes"), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_signOut(activity);
                    dialog.cancel();
                }
            });
            alertDialog.setNegativeButton(mLanguage.getText("no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        } else {
            m_signOut(activity);
        }

    }

    /**
     * First it clears the stored profile and sets gender 0, then it opens RecentActionsActivity
     * and finishes the older activities, and finally it deletes the my_account rows.
     */
    private void m_signOut(BaseActivity activity) {
        clearUserProfile();
        setGender(0);//set gender unknown

        /*Go to main activity*/
        Intent myIntent = new Intent(activity.getApplicationContext(), RecentActionsActivity.class);
        activity.startActivity_andFinishOldActivities(myIntent);

        /*Clear Account Info*/
        G.getDB(mContext).execSQL("DELETE FROM my_account");


    }
    /**
     * Turning auto-login off makes isGuestMode true, so isProfileIncomplete returns false
     * afterwards. The empty strings pass the null checks in setName and setFamily, so those values
     * really are erased. setUserTypes(null) stores "" and drops the cached list.
     */
    public void clearUserProfile(){
        setAutoLoginStatus(false);
        setUserUuId("");
        setPhoneNumber("");
        setName("");
        setFamily("");
        setEmail("");
        setToken("");
        setCredit("");
        setUserUuId("");
        setUserTypes(null);



        // Deletes the photo at the same fixed path that getLocalUserPhotoUrl returns and
        // saveUserPhotoToLocal writes to.
        File user = new File(getLocalUserPhotoUrl());//remove user image
        if(user.exists()){
            user.delete();
        }
    }

    public void signOut(final BaseActivity activity) {
        signOut(activity, true);
    }


    /**
     * The process keeps running. This only sends a HOME intent to bring the launcher forward.
     * NEW_TASK lets the call work from a context that is not an Activity.
     */
    public void exitApplication(Context context) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Preferences and editor come from the first context only. Later calls replace just mContext,
     * which is then used for database access, resources, alarms and toasts.
     */
    public static Social getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new Social(context);
        }
        mInstance.mContext = context;
        return mInstance;
    }

    public void setGender(int genderType) {
        this.editor.putInt("GENDER_TYPE", genderType);
        this.editor.apply();
    }

    public int getGender() {
        return shared.getInt("GENDER_TYPE", 0);
    }

    public boolean isNullGenderType() {
        // Returns true only when GENDER_TYPE has never been written or was stored as 6516. After
        // sign-out sets gender 0, it returns false.
        return shared.getInt("GENDER_TYPE", 6516) == 6516;
    }

    public void setUserTypes(ArrayList<String> types) {
        // Each type gets a leading comma, so ["EXPERT","USER"] is stored as ",EXPERT,USER", and a
        // null list is stored as "".
        String sUserTypes = "";
        if(types != null){
            for (String userType : types) {
                sUserTypes += "," + userType;
            }
        }
        editor.putString("Social:UserTypes", sUserTypes);
        editor.apply();
        // drop the cached list so getUserTypes() reads the stored value again
        mUserTypes = null;
    }
    public ArrayList<String> getUserTypes() {
        // The cache is rebuilt whenever it is null or empty, so a user with no types re-reads
        // preferences on every call.
        if (mUserTypes == null || mUserTypes.size() == 0) {
            mUserTypes = new ArrayList<String>();
            // Splitting ",EXPERT,USER" gives "", "EXPERT" and "USER". The loop drops the empty
            // first piece, and a stored "" gives an empty list.
            String[] sUserType = shared.getString("Social:UserTypes", "").split(",");

            for (String string : sUserType) {
                if (!string.equals("")) {
                    mUserTypes.add(string);
                }
            }

        }
        // Returns the cached list itself, so changes a caller makes to it stay in the cache until
        // the next setUserTypes call.
        return mUserTypes;
    }

    public boolean isProfileIncomplete() {
        if (isGuestMode()) {
            return false;
        }
        // A signed-in user counts as incomplete when the name is empty or the gender is still 0.
        return getName().equals("") || getGender() == 0;
    }

    public void setEmail(String email) {
        if (email == null) {
            email = "";
        }
        editor.putString("_EMAIL", email);
        editor.apply();
    }

    public String getEmail() {
        return shared.getString("_EMAIL", "");
    }

    public String getLocalUserPhotoUrl(){
        return G.DIR_FINAL + "/user.png";
    }
    public void saveUserPhotoToLocal(String localUserPhotoUrl, Bitmap userPhoto){
        FileOutputStream out;
        try {
            out = new FileOutputStream(localUserPhotoUrl);
            // The bitmap is written as JPEG at quality 50 to the given path.
            userPhoto.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isExpert() {
        for (String s : getUserTypes()) {
            // The match is exact and case-sensitive, so "expert" would not count.
            if (s.equals("EXPERT")) {
                return true;
            }
        }
        return false;
    }




    public void initializeLanguages() {
        new File(G.DIR_LANG).mkdirs();
        // Each file is copied only when it is absent, so language files that already exist are
        // kept.
        if (!new File(G.DIR_LANG, "fa.lng").exists()) {
            Helper.copyAssetToSDCARD(mContext.getResources().openRawResource(R.raw.fa), G.DIR_LANG, "fa.lng");
        }
        if (!new File(G.DIR_LANG, "iraz.lng").exists()) {
            Helper.copyAssetToSDCARD(mContext.getResources().openRawResource(R.raw.iraz), G.DIR_LANG, "iraz.lng");
        }
        if (!new File(G.DIR_LANG, "irkr.lng").exists()) {
            Helper.copyAssetToSDCARD(mContext.getResources().openRawResource(R.raw.irkr), G.DIR_LANG, "irkr.lng");
        }
    }

    /**
     * A user counts as a guest until a verified login sets auto-login (CodeVerificationActivity).
     * Sign-out clears it again, and unset is the initial state.
     */
    public boolean isGuestMode() {
        return !getAutoLoginStatus();
    }

    public void remindExpertWhenOnline(UserModel expert) {
        Intent myIntent = new Intent(mContext, MyService.class);
        myIntent.setAction(MyService.ACTION_NOTIFY_EXPERT);
        myIntent.putExtra(MyService.EXTRA_EXPERT, expert);

        // The request code is the expert number and FLAG_UPDATE_CURRENT refreshes the extras.
        // Reminding the same expert again therefore replaces the earlier alarm instead of adding
        // one.
        PendingIntent pIntent =
                PendingIntent.getService(mContext, expert.getExpertNumber(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE
        );

        ExpertWorkingTimeController expertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        // Milliseconds become whole minutes by integer division. For example, 150,000 ms gives 2
        // minutes, and anything under 60,000 ms gives 0, which schedules nothing and shows no
        // toast.
        int distanceInMin = (int) (expertWorkingTimeController.getNextOnlineDistanceMillisecondOfExpert(expert) / 1000 / 60);

        if(distanceInMin > 0){
            // The distance is measured from server time, while the alarm is set relative to the
            // device clock. Five minutes are added, so a 2-minute distance fires after 7 minutes.
            distanceInMin += 5;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, distanceInMin);
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
            Toast.makeText(mContext, mLanguage.getText("add_to_reminders_successfully"), Toast.LENGTH_SHORT).show();
        }
    }

    public void remindExpert_test_10_sec(UserModel expert, int second){
        // This changes the caller's expert object. Its name becomes "AAA - " followed by the
        // seconds, and its expert number, also used as the request code, becomes seconds times 10,
        // so 10 seconds gives 100.
        expert.setName("AAA - "+second);
        expert.setExpertNumber(second * 10);
        Intent myIntent = new Intent(mContext, MyService.class);
        myIntent.setAction(MyService.ACTION_NOTIFY_EXPERT);
        myIntent.putExtra(MyService.EXTRA_EXPERT, expert);

        ExpertWorkingTimeController expertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        PendingIntent pIntent =
                PendingIntent.getService(mContext, expert.getExpertNumber(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE
        );


        Calendar cal = Calendar.getInstance();
        // The alarm fires the given number of seconds from now on the device clock, with no
        // working-time check.
        cal.add(Calendar.SECOND, second);

        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
    }


}
