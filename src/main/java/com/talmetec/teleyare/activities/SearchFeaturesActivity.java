/*
 * Shows a list of search features and hands the adapter's current items back to the caller, under
 * EXTRA_SEARCH_FEATURE_LIST with result code RESULT_FEATURES, when the list's search button is
 * pressed. Callers launch it through the static startActivityForResult with a category id, an
 * optional preloaded list and a flag. If that list is null or empty, features for the category are
 * fetched from the getCategoryFeatures endpoint. After that fetch succeeds, all languages are
 * requested, and the list is rebuilt from static features followed by the fetched ones.
 * Swipe-to-refresh repeats the same two-stage request.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.SearchFeaturesAdapter;
import com.talmetec.teleyare.controllers.webservice.LanguageWebService;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;
import java.util.List;

public class SearchFeaturesActivity extends BaseSwipeRefreshActivity {

    public static final int REQUEST_FEATURES = 1234;

    /**
     * Set as the result code when search is pressed, so callers must compare against this value
     * rather than RESULT_OK.
     */
    public static final int RESULT_FEATURES = 6511;

    /**
     * Holds the category id as a String, because startActivityForResult converts the long before
     * storing it and the request reads it back with getString.
     */
    private static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";

    /**
     * Public because the caller reads the returned list under the same key that is used for the
     * preloaded input list.
     */
    public static final String EXTRA_SEARCH_FEATURE_LIST = "EXTRA_SEARCH_FEATURE_LIST";

    private static final String EXTRA_IS_CATEGORY_AS_TELEFUN = "EXTRA_IS_CATEGORY_AS_TELEFUN";

    private ArrayList<SearchFeaturesModel> mFeaturesList;

    private RecyclerView recyclerView;

    private SearchFeaturesAdapter mAdapter;

    private View loadingView;

    /**
     * Read from the intent, defaulting to false, and only passed on to getStaticFeatures.
     */
    private boolean mIsExpertListAsTelefun;

    private String PARAMS;

    /**
     * Assigned in m_makeRequestFor_searchExperts before the request is sent, so it is set by the
     * time the language callback passes it to getStaticFeatures.
     */
    private String mCategoryId;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_search_features);

        loadingView = findViewById(R.id.loadingView);

        // May be null when the caller passed no list; m_init_recyclerView treats null and empty
        // the same way.
        mFeaturesList = getIntent().getParcelableArrayListExtra(EXTRA_SEARCH_FEATURE_LIST);
        mIsExpertListAsTelefun = getIntent().getBooleanExtra(EXTRA_IS_CATEGORY_AS_TELEFUN, false);

        initActionBar();
        initSwipeRefreshLayout();

        m_init_extras();
        // Must run after mFeaturesList is read above, since it decides from that list whether to
        // fetch from the server.
        m_init_recyclerView();

    }

    private void m_init_extras() {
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

        // Home closes the screen, and the item is still passed to the superclass afterwards.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_init_language();
    }

    @Override
    protected void refreshContent() {
        // Shows the indicator and reruns the full fetch; the new list replaces whatever the
        // adapter held.
        showRefresh();
        m_makeRequestFor_searchExperts();
    }

    private void m_init_btnSearchClick(View rootView) {

    }

    private void m_init_language() {

    }

    private void m_init_recyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(m_getAdapter());

        // With no preloaded items the server fetch starts; otherwise the given list is shown as is
        // and the refresh indicator is hidden.
        if (mFeaturesList == null || mFeaturesList.size() == 0) {
            m_makeRequestFor_searchExperts();
        } else {
            hideRefresh();
        }
    }

    /**
     * Creates the adapter only once and returns the same instance afterwards, so the search
     * listener is registered a single time.
     */
    private RecyclerView.Adapter m_getAdapter() {

        if (mAdapter == null) {
            mAdapter = new SearchFeaturesAdapter(this);
            mAdapter.setItems(mFeaturesList);

            mAdapter.setSearChFeaturesAdapterListener(new SearchFeaturesAdapter.SearChFeaturesAdapterListener() {
                @Override
                public void onSearchClick(View view) {

                    // Presses are ignored while loadingView is visible, so nothing is returned
                    // mid-load.
                    if (loadingView.getVisibility() == View.GONE) {

                        hideSoftKeyboard();

                        Intent intent = new Intent();
                        // Returns the adapter's items rather than mFeaturesList, so a list rebuilt
                        // from the server is what the caller receives.
                        intent.putExtra(EXTRA_SEARCH_FEATURE_LIST, mAdapter.getItems());
                        setResult(RESULT_FEATURES, intent);
                        finish();
                    }
                }
            });
        }

        return mAdapter;
    }

    /**
     * Two chained requests: category features first, then all languages, with the list built only
     * when both have arrived.
     */
    private void m_makeRequestFor_searchExperts() {

        final ModuleWebservice module = new ModuleWebservice(getApplicationContext());

        ModuleWebservice.ModuleWebserviceListener moduleWebserviceListener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(final String data, final boolean isCache) {

                // The language request is made only inside the features callback, so its listener
                // can use the received data.
                LanguageWebService languageWebService = new LanguageWebService(getApplicationContext());
                LanguageWebService.LanguageWebServiceListener listener = new LanguageWebService.LanguageWebServiceListener() {
                    @Override
                    public void onReceiveLanguages(List<LanguageModel> arrayLanguageList) {

                        // The indicator is hidden here rather than when features arrive, so it
                        // stays visible until the languages are in as well.
                        hideRefresh();

                        ArrayList<SearchFeaturesModel> list = new ArrayList<>();
                        // Static features come first and parsed server features after them, which
                        // fixes the order shown in the list; each callback replaces the adapter's
                        // items.
                        list.addAll(SearchFeaturesModel.getStaticFeatures(getBaseContext(), mCategoryId, arrayLanguageList, mIsExpertListAsTelefun));
                        list.addAll(SearchFeaturesModel.fromJson(data));

                        mAdapter.setItems(list);
                        mAdapter.setSearchButtonVisibility(View.VISIBLE);
                    }
                };

                languageWebService
                        .setCatchable(true)
                        .makeRequestForAllLanguages(getApplicationContext(), listener);
            }

            @Override
            public void onFail(Exception error) {
                // On failure the indicator is hidden and the search button is shown, leaving the
                // adapter with whatever items it already had.
                hideRefresh(true);
                mAdapter.setSearchButtonVisibility(View.VISIBLE);
            }
        };

        final Bundle extras = getIntent().getExtras();
        // Defaults to "0" when the intent carries no extras at all.
        mCategoryId = "0";

        if (extras != null) {
            mCategoryId = extras.getString(EXTRA_CATEGORY_ID);
        }

        module.url(G.BASE_URL_MOBILE_API_v1 + "getCategoryFeatures/" + mCategoryId);
        module.setOnModuleWebserviceListener(moduleWebserviceListener);
        module.cacheDir(G.DIR_CACHE);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.enableCache(true);
        // one day
        module.cacheExpireTimeInMinutes(1440L);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Static launcher: the id is concatenated to a String, so 42 becomes "42", and the result goes
     * to the fragment's onActivityResult with the given requestCode.
     */
    public static void startActivityForResult(final BaseFragment baseFragment, long categoryId, ArrayList<SearchFeaturesModel> extra, boolean isCategoryAsTelefun, int requestCode) {

        Intent intent = new Intent(baseFragment.getActivity(), SearchFeaturesActivity.class);

        intent.putExtra(EXTRA_CATEGORY_ID, categoryId + "");
        intent.putExtra(EXTRA_SEARCH_FEATURE_LIST, extra);
        intent.putExtra(EXTRA_IS_CATEGORY_AS_TELEFUN, isCategoryAsTelefun);

        baseFragment.startActivityForResult(intent, requestCode);
    }
}
