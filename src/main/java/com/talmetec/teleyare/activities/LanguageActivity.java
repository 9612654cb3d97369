package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.LanguageAdapter;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.download.DownloadListener;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.views.ViewManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the installed languages and applies the chosen one (Social and Language). "More
 * languages" picks one from the server (MoreLanguageActivity), downloads and installs it, then
 * applies it. The first start gets RESULT_LANGUAGE_SELECTED; the settings get RESULT_OK with
 * EXTRA_IS_CHANGED_LANGUAGE.
 */
public class LanguageActivity extends BaseActivity {

    private static final String EXTRA_SETTING_MODE = "EXTRA_SETTING_MODE";
    public static final String EXTRA_IS_CHANGED_LANGUAGE = "EXTRA_IS_CHANGED_LANGUAGE";
    /**
     * SettingsActivity checks for this request code.
     */
    public static final int REQUEST_CODE_SETTING_MODE = 26874;
    /**
     * SplashActivity continues its first-run flow on this result.
     */
    public static final int RESULT_LANGUAGE_SELECTED = 4654;

    private LanguageAdapter mAdapter;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initActionBar(false, false);
        setTitle(mLanguage.getText("change_language"));

        loadingView = findViewById(R.id.loadingView);
        mAdapter = new LanguageAdapter(this, new ArrayList<>(mLanguage.getDownloadedLanguage()));
        mAdapter.setAdapterLanguageListener(new LanguageAdapter.AdapterLanguageModelListener() {
            @Override
            public void onItemClick(LanguageModel languageModel) {
                m_applyLanguage(languageModel);
            }
        });
        ((ListView) findViewById(R.id.recyclerView)).setAdapter(mAdapter);

        findViewById(R.id.btnMoreLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LanguageActivity.this, MoreLanguageActivity.class), MoreLanguageActivity.REQUEST_LANGUAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MoreLanguageActivity.REQUEST_LANGUAGE && resultCode == MoreLanguageActivity.RESULT_CODE_LANGUAGE)
            m_downloadLanguage((LanguageModel) data.getSerializableExtra(MoreLanguageActivity.EXTRA_LANGUAGE));
    }

    private void m_downloadLanguage(final LanguageModel languageModel) {
        loadingView.setVisibility(View.VISIBLE);
        mLanguage.downloadLanguage(languageModel, new DownloadListener() {
            @Override
            public void onDownloadProgress(float progress) {
            }

            @Override
            public void onDownloadNotAvailableProgress(long downloadedLength) {
            }

            @Override
            public void onDownloadFinish(File downloadedFile, boolean isThisTheFileWasDownloadedEarlier) {
                loadingView.setVisibility(View.GONE);
                // an installed language gets its row refreshed, a new one its own row
                if (mAdapter.findByName(languageModel) == -1)
                    mLanguage.insertNewLanguageToDB(languageModel);
                else
                    mLanguage.updateLanguageToDB(languageModel);
                m_applyLanguage(languageModel);
            }

            @Override
            public void onDownloadError(Exception e) {
                loadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showMessageErrorForTimeout(loadingView);
            }
        });
    }

    private void m_applyLanguage(LanguageModel languageModel) {
        Social social = Social.getInstance(this);
        boolean isChangedLanguage = !languageModel.getAbbreviation().equals(social.getLanguage());
        social.setLanguage(languageModel.getAbbreviation());
        social.setDirection(languageModel.getDirection());
        Language.getInstance(this).setLanguage(languageModel);

        if (getIntent().getBooleanExtra(EXTRA_SETTING_MODE, false))
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IS_CHANGED_LANGUAGE, isChangedLanguage));
        else
            setResult(RESULT_LANGUAGE_SELECTED);
        finish();
    }

    public static void startActivityForResult(BaseActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LanguageActivity.class), requestCode);
    }

    public static void startActivityForResult_settingMode(BaseActivity activity) {
        Intent intent = new Intent(activity, LanguageActivity.class).putExtra(EXTRA_SETTING_MODE, true);
        activity.startActivityForResult(intent, REQUEST_CODE_SETTING_MODE);
    }
}
