/*
 * Shows a list of languages fetched from the server and returns the one the user taps to the
 * caller. A loading view stays visible until the web service callback fills the adapter. If the
 * callback returns no languages, a toast is shown and the screen closes without a result. The
 * loading view and the adapter are both set up before the request starts, because the callback
 * uses both.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.LanguageAdapter;
import com.talmetec.teleyare.controllers.webservice.LanguageWebService;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

public class MoreLanguageActivity extends BaseActivity {

    public static final String EXTRA_LANGUAGE = "EXTRA_LANGUAGE";
    /**
     * Callers start this screen with REQUEST_LANGUAGE and must check for RESULT_CODE_LANGUAGE
     * rather than RESULT_OK when the result comes back.
     */
    public static final int REQUEST_LANGUAGE = 8998;
    public static final int RESULT_CODE_LANGUAGE = 1365;
    private LanguageAdapter mAdapter;
    /**
     * The backing list handed to the adapter; the callback changes the data through the adapter's
     * clear and addAll.
     */
    private ArrayList<LanguageModel> mLanguages;
    private ListView mListView;
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_language);
        m_init_loadingView();
        m_init_ListView();
        m_makeRequestForMoreLanguage();
    }

    /**
     * Left empty so that the base action-bar setup is skipped on this screen.
     */
    @Override
    protected void initActionBar() {
    }

    private void m_init_ListView() {
        // The list is looked up by the id recyclerView even though it is a ListView.
        mListView = (ListView) findViewById(R.id.recyclerView);
        mAdapter = m_getAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void m_init_loadingView() {
        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Besides returning the adapter, this method assigns both mLanguages and mAdapter.
     */
    private LanguageAdapter m_getAdapter() {
        mLanguages = new ArrayList<>();
        mAdapter = new LanguageAdapter(this, mLanguages);
        mAdapter.setAdapterLanguageListener(new LanguageAdapter.AdapterLanguageModelListener() {
            @Override
            public void onItemClick(LanguageModel languageModel) {
                Intent intent = new Intent();
                // The chosen LanguageModel travels as an Intent extra, which is only possible if
                // the model is Parcelable or Serializable.
                intent.putExtra(EXTRA_LANGUAGE, languageModel);
                setResult(RESULT_CODE_LANGUAGE, intent);
                finish();
            }
        });
        return mAdapter;
    }

    private void m_makeRequestForMoreLanguage() {
        new LanguageWebService(this)
                .setJustActivatedLanguage(true)
                .makeRequestForUpdateAvailableLanguages(new LanguageWebService.LanguageWebServiceListener() {
                    @Override
                    public void onReceiveLanguages(List<LanguageModel> languageModelList) {
                        // A non-empty list replaces the adapter's contents and hides the loading
                        // view. An empty list shows the localized "language_no_longer_available"
                        // text and finishes without calling setResult, so the caller receives
                        // RESULT_CANCELED.
                        if (languageModelList.size() > 0) {
                            mAdapter.clear();
                            mAdapter.addAll(languageModelList);
                            loadingView.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(loadingView.getContext(), Language.getInstance(loadingView.getContext()).getText("language_no_longer_available"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }
}
