/*
 * Settings screen with buttons to change the language, check for updates, share the app and sign
 * out, wired up in onCreate with texts looked up through Language. Guest users do not see the
 * lyGuestItems group. A language change made in LanguageActivity's setting mode relaunches the app
 * at RecentActionsActivity. The update button's label, including the current version name, is
 * rebuilt on every resume.
 */
package com.talmetec.teleyare.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.UpdateController;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.views.ViewManager;

public class SettingsActivity extends BaseActivity {

    private TextView tvTitle;

    /**
     * Obtained in onCreate before any m_init_ call, and also used by the label refresh in
     * onResume.
     */
    private Language mLanguage;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_settings);

        // Must come before m_init_tvTitle, which reads the title text through it.
        mLanguage = Language.getInstance(this);

        initActionBar();

        m_init_tvTitle();

        m_init_btnChangeLanguage();

        m_init_btnCheckForUpdate();

        m_init_btnShareAppAPK();

        m_init_btnSignOut();

        m_init_guestMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The language result is checked before the superclass handles the result, so a changed
        // language restarts the app straight away.
        m_activityResult_forChangeLanguage(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, so unlike the other activities the superclass is never
        // consulted.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume so the update label is current after returning from another screen.
        m_init_language();
    }

    private void m_init_btnChangeLanguage() {
        TextView btnChangeLanguage = (TextView) findViewById(R.id.btnChangeLanguage);
        btnChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched for a result; the answer is handled by
                // m_activityResult_forChangeLanguage.
                LanguageActivity.startActivityForResult_settingMode(SettingsActivity.this);
            }
        });
    }

    private void m_init_btnCheckForUpdate() {
        TextView btnCheckForUpdate = (TextView) findViewById(R.id.btnCheckForUpdate);
        btnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), UpdateActivity.class);
                startActivity(intent);
            }
        });
    }

    private void m_init_btnSignOut() {
        TextView btnSignOut = (TextView) findViewById(R.id.btnSignOut);
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out is delegated to Social, which gets this activity as its argument.
                Social.getInstance(getBaseContext()).signOut(SettingsActivity.this);
            }
        });
    }

    private void m_init_btnShareAppAPK() {
        findViewById(R.id.btnShareAppAPK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().shareTeleyare(SettingsActivity.this);
            }
        });
    }

    private void m_init_tvTitle() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(mLanguage.getText("settings"));
    }

    private void m_init_guestMode() {
        // For guests the whole lyGuestItems group is hidden instead of hiding each button.
        if (Social.getInstance(this).isGuestMode()) {
            findViewById(R.id.lyGuestItems).setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the setting-mode request returns an intent whose changed-language extra is
     * true; a result without data is ignored whatever its code.
     */
    private void m_activityResult_forChangeLanguage(int requestCode, int resultCode, Intent data) {
        // request code used by LanguageActivity in setting mode
        if (requestCode == LanguageActivity.REQUEST_CODE_SETTING_MODE
                && data != null) {

            boolean isChangedLanguage = data
                    .getBooleanExtra(LanguageActivity.EXTRA_IS_CHANGED_LANGUAGE, false);

            if (isChangedLanguage) {
                m_restartApplication();
            }
        }
    }

    /**
     * setText then append gives the check_update text followed by " (", the current_version text,
     * " : ", the version name and ")".
     */
    private void m_init_language() {
        ((TextView) findViewById(R.id.btnCheckForUpdate)).setText(mLanguage.getText("check_update"));
        ((TextView) findViewById(R.id.btnCheckForUpdate)).append(" (" + mLanguage.getText("current_version") + " : " + new UpdateController(this).getCurrentVersionName() + ")");
    }

    /**
     * Relaunches at RecentActionsActivity through the base class helper so that localized texts
     * are loaded again.
     */
    private void m_restartApplication() {
        Intent intent = new Intent(getApplicationContext(), RecentActionsActivity.class);
        startActivity_andFinishOldActivities(intent);
    }

    private void m_showDialogForRestartActivity() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back cannot dismiss it; the user must choose restart or cancel.
        alertDialogBuilder
                .setMessage(mLanguage.getText("explain_need_to_restart_application"))
                .setCancelable(false)
                .setPositiveButton(mLanguage.getText("yes_restart"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_restartApplication();
                            }
                        })
                .setNegativeButton(mLanguage.getText("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }
}
