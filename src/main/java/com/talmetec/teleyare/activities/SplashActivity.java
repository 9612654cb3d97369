/*
 * Runs the app's launch screen: it waits one second, prepares the app's files, starts push
 * notifications, and then walks the user through a one-time wizard. Storage permissions must be
 * granted before the wait starts, and onRequestPermissionsResult starts it again once they are
 * granted. Each wizard step (language, first start, terms, login) is opened for a result. On its
 * expected result code the step is recorded as visited in the default shared preferences, so
 * startNextActivity moves on to the first step not yet visited; any other result closes the
 * splash. After every step is visited it opens RecentActionsActivity and clears mIsFirstResume, so
 * the next onResume closes the splash. Both flags survive recreation through the saved instance
 * state.
 */
package com.talmetec.teleyare.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.MyService;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.UpdateController;
import com.talmetec.teleyare.controllers.push.notification.PushNotificationController;
import com.talmetec.teleyare.views.ViewManager;

import java.io.File;

public class SplashActivity extends BaseActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the two flags and
     * m_init_saveInstanceState reads them back.
     */
    private static final String STATE_IS_FIRST_RESUME = "STATE_IS_FIRST_RESUME";
    private static final String STATE_IS_TIMER_DONE = "STATE_IS_TIMER_DONE";
    /**
     * Delay in milliseconds between setup and the start of the flow.
     */
    private static final long WAITING_TIME = 1000;
    /**
     * Request codes that onActivityResult switches on; a result under any other code closes the
     * splash.
     */
    private static final int REQUEST_CODE_LOGIN_ACTIVITY = 900;
    private static final int REQUEST_CODE_FIRST_START_ACTIVITY = 845;
    private static final int REQUEST_CODE_TERM_ACTIVITY = 978;
    private static final int REQUEST_CODE_LANGUAGE_ACTIVITY = 4654;
    private static final int REQUEST_PERMISSION_STORAGE = 10;

    /**
     * Stays true until the final screen has been started; after that, coming back to this activity
     * triggers finish() in onResume.
     */
    private boolean mIsFirstResume = true;
    /**
     * Set when the wait ends and the flow starts; saved across recreation, so a recreated splash
     * does not start the flow again.
     */
    private boolean mIsTimerDone;
    /**
     * Built with no looper argument while the activity is being constructed, so it binds to the
     * main thread and the delayed runnable touches views on the UI thread.
     */
    private final Handler mTimerHandler = new Handler();

    private TextView tvVersion;
    private TextView tvDescription;


    private MyService mMyService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch check closes this duplicate instance, no layout, timer or service is set
        // up.
        if (!m_fix_restartAppOnResume_inSingleTop_launchMode()) {
            // Flags must be restored before the mIsTimerDone check below, or a recreated splash
            // would start a second wait.
            m_init_saveInstanceState(savedInstanceState);
            setContentView(R.layout.activity_splash);
            findViewById(R.id.imgLogo).setAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.rotate_infinity));
            if (!mIsTimerDone)
                m_init_timer();
            m_init_tvVersion();

            // A lookup that returns the key unchanged is treated as having no translation, and a
            // fixed fallback string is used instead; m_init_tvDescription passes whichever string
            // wins through getText again.
            String descriptionKey = mLanguage.getText("trial_version");
            if (descriptionKey.equals("trial_version"))
                descriptionKey = "نسخه آزمایشی";
            m_init_tvDescription(descriptionKey);
            ViewManager.getInstance().startService_forCheckingApplicationUpdate(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set false only after RecentActionsActivity starts, so returning here afterwards closes
        // the splash instead of showing it.
        if (!mIsFirstResume)
            finish();
    }

    @Override
    protected void onDestroy() {
        // A wait still pending dies with this instance; a recreated one waits again.
        mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected boolean isNetworkAvailable(Context context) {
        // Reports the network as available for any context, so this screen never acts on a missing
        // connection through this check.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks only the first entry, which is the read permission because it comes first in the
        // request array. m_init_timer checks both permissions again and asks once more if write is
        // still missing. On denial nothing happens and the splash stays.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            m_init_timer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Each case marks its step visited only on the step's success code and then asks
            // startNextActivity for the next one; any other code closes the splash.
            case REQUEST_CODE_TERM_ACTIVITY:
                if (resultCode == TermActivity.RESULT_AGREE) {
                    m_setFirstTermPageVisited();
                    startNextActivity();
                }
                else
                    finish();
                break;
            case REQUEST_CODE_FIRST_START_ACTIVITY:
                if (resultCode == FirstStartActivity.RESULT_START) {
                    m_setFirstStartPageVisited();
                    startNextActivity();
                }
                else
                    finish();
                break;
            case REQUEST_CODE_LANGUAGE_ACTIVITY:
                if (resultCode == LanguageActivity.RESULT_LANGUAGE_SELECTED) {
                    m_setFirstLanguagePageVisited();
                    startNextActivity();
                }
                else
                    finish();
                break;
            case REQUEST_CODE_LOGIN_ACTIVITY:
                // RESULT_CONTINUE continues the wizard. A result of 100 also marks login as
                // visited but starts SplashActivity again through
                // startActivity_andFinishOldActivities, so the flow reruns from the top.
                if (resultCode == LoginActivity.RESULT_CONTINUE || resultCode == 100) {
                    m_setLoginPageVisited();
                    if (resultCode == 100) {
                        finish();
                        Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                        startActivity_andFinishOldActivities(intent);
                    } else
                        startNextActivity();
                }
                else
                    finish();
                break;
            default:
                finish();
        }

        // The base class gets the result only after the wizard has been advanced.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_IS_FIRST_RESUME, mIsFirstResume);
        outState.putBoolean(STATE_IS_TIMER_DONE, mIsTimerDone);
        super.onSaveInstanceState(outState);
    }

    private void m_init_timer() {
        // Without both storage permissions nothing is set up here; the request's answer comes back
        // in onRequestPermissionsResult.
        if (isGrantedNecessaryPermissions()) {

            // File setup runs at once and synchronously; only the rest of the flow waits.
            m_init_file_and_folders_of_teleyare();

            Runnable r = new Runnable() {
                public void run() {
                    // Marked done as soon as the wait ends, so a state saved from now on keeps a
                    // recreated splash from waiting again.
                    mIsTimerDone = true;
                    mLanguage.updateDownloadedLanguages();
                    m_init_pushNotificationService_andStartNextActivity();
                }
            };
            // Runs r 1000 ms later unless onDestroy removes it first.
            mTimerHandler.postDelayed(r, WAITING_TIME);

        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
    }

    /**
     * Replaces the description with the "initializing" text, then waits for the push controller's
     * callback; startNextActivity is called whatever isValidGooglePlayService reports.
     */
    private void m_init_pushNotificationService_andStartNextActivity() {
        m_init_tvDescription("initializing");
        PushNotificationController.getInstance(SplashActivity.this)
                .init(new PushNotificationController.PushNotificationGooglePlayInitListener() {
                    @Override
                    public void onFinishInit(boolean isValidGooglePlayService) {
                        if (isValidGooglePlayService)
                            startNextActivity();
                        else {
                            startNextActivity();
                        }
                    }
                });
    }

    private void m_init_file_and_folders_of_teleyare() {

        // Defaults to true, so on a first run with no stored value the setup below runs.
        boolean isUninstalledApplication =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("isUninstalledApplication", true);

        boolean isNotExistFolderOfTeleyare, versionChanged;

        isNotExistFolderOfTeleyare = !(new File(G.DIR_APP).exists());

        // Any difference between the version Social stored and the current version code counts as
        // a change, whether it is an upgrade or a downgrade.
        versionChanged = !(
                Social
                .getInstance(SplashActivity.this)
                .getAppVersion() == new UpdateController(SplashActivity.this).getCurrentVersionCode());

        // Any one of the three conditions reruns installApp and stores the current version. A
        // later launch with the same version and an existing G.DIR_APP then skips this block.
        if (isNotExistFolderOfTeleyare || versionChanged || isUninstalledApplication) {

            // commit() writes synchronously, so the flag is on disk before installApp runs.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("isUninstalledApplication", false)
                    .commit();

            Social.getInstance(SplashActivity.this).installApp();

            Social.getInstance(SplashActivity.this).setAppVersion(
                    new UpdateController(SplashActivity.this).getCurrentVersionCode());

            Log.i("LOG", Social.getInstance(SplashActivity.this).getAppVersion() + "");
        }
    }

    /**
     * Returns true only when both write and read external storage are granted.
     */
    private boolean isGrantedNecessaryPermissions() {
        boolean isGrantedPermission = true;
        boolean isGrantedWritePermission = ActivityCompat.checkSelfPermission(
                getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
        boolean isGrantedReadPermission = ActivityCompat.checkSelfPermission(
                getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        if (!isGrantedWritePermission || !isGrantedReadPermission)
            isGrantedPermission = false;

        return isGrantedPermission;
    }

    /**
     * Looks up this app's own package; if that fails, the label keeps its layout text.
     */
    private void m_init_tvVersion() {
        tvVersion = (TextView) findViewById(R.id.txt_version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText(mLanguage.getText("version") + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds and reveals the view on the first call only; later calls just swap the text. The
     * argument is a language key that goes through getText.
     */
    private void m_init_tvDescription(String description) {
        if (tvDescription == null) {
            tvDescription = (TextView) findViewById(R.id.tvDescription);
            tvDescription.setVisibility(View.VISIBLE);
        }

        tvDescription.setText(mLanguage.getText(description));
    }

    private boolean isFirstTimeCheckedGooglePlayService() {

        boolean isFirstTimeCheckedGooglePlayService = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isFirstShowGooglePlayServiceMessage", true);

        if (isFirstTimeCheckedGooglePlayService) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("isFirstShowGooglePlayServiceMessage", false)
                    .commit();
        }

        return false;
    }

    /**
     * Steps always go in the order language, first start, terms, login. For example, with language
     * and first start visited but terms not, TermActivity opens. Each step returns through
     * onActivityResult, which marks it visited and calls back here, so the steps chain until all
     * are visited.
     */
    private void startNextActivity() {
        if (!m_isVisitedFirstLanguagePage()) {
            LanguageActivity.startActivityForResult(SplashActivity.this, REQUEST_CODE_LANGUAGE_ACTIVITY);
        }
        else if (!m_isVisitedFirstStartPage()) {
            FirstStartActivity.startActivityForResult(SplashActivity.this, REQUEST_CODE_FIRST_START_ACTIVITY);
        }
        else if (!m_isVisitedTermPage()) {
            TermActivity.startActivityForResult(SplashActivity.this, REQUEST_CODE_TERM_ACTIVITY);
        }
        else if (!m_isVisitedLoginPage()) {
            LoginActivity.startActivityForResult(this, true, REQUEST_CODE_LOGIN_ACTIVITY);
        } else {
            RecentActionsActivity.startActivity(SplashActivity.this);
            mIsFirstResume = false;
        }
    }

    /**
     * The four getters default to false, so a fresh install begins at the language step.
     */
    private boolean m_isVisitedLoginPage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isVisited_LoginPage", false);
    }

    private boolean m_isVisitedFirstStartPage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isVisited_FirstStartPage", false);
    }

    private boolean m_isVisitedFirstLanguagePage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isVisited_LanguagePage", false);
    }

    private boolean m_isVisitedTermPage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isVisited_TermPage", false);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * startNextActivity, called right after, already sees the step as visited.
     */
    private void m_setLoginPageVisited() {
        SharedPreferences.Editor preference = PreferenceManager
                .getDefaultSharedPreferences(SplashActivity.this)
                .edit();

        preference.putBoolean("isVisited_LoginPage", true);
        preference.apply();
    }

    private void m_setFirstTermPageVisited() {
        SharedPreferences.Editor preference = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();

        preference.putBoolean("isVisited_TermPage", true);
        preference.apply();
    }

    private void m_setFirstStartPageVisited() {
        SharedPreferences.Editor preference = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();

        preference.putBoolean("isVisited_FirstStartPage", true);
        preference.apply();
    }

    private void m_setFirstLanguagePageVisited() {
        SharedPreferences.Editor preference = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();

        preference.putBoolean("isVisited_LanguagePage", true);
        preference.apply();
    }

    /**
     * When the launcher starts the app into a task that already has other activities, this
     * instance closes right away so the existing task is shown, and true tells onCreate to skip
     * setup.
     */
    private boolean m_fix_restartAppOnResume_inSingleTop_launchMode() {
        boolean isClosingApplication = false;

        if (
                (!isTaskRoot()
                        && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                        && getIntent().getAction() != null
                        && getIntent().getAction().equals(Intent.ACTION_MAIN))
                ) {
            finish();
            isClosingApplication = true;
        }

        return isClosingApplication;
    }

    /**
     * On a fresh start the bundle is null and the fields keep their defaults: mIsFirstResume true
     * and mIsTimerDone false.
     */
    private void m_init_saveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsFirstResume = savedInstanceState.getBoolean(STATE_IS_FIRST_RESUME);
            mIsTimerDone = savedInstanceState.getBoolean(STATE_IS_TIMER_DONE);
        }
    }


}
