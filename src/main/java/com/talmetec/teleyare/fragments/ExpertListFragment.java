/*
 * Shows a paged list of experts for one category, fetched from a search web service, with an
 * optional feature filter and live online/offline updates. onCreateView and refreshContent start
 * loads from page zero. m_makeRequestForExpertList picks the request model (the caller's, then the
 * argument's, then a default built from the category), stores it in mWebserviceSearchFeatureModel,
 * and hands it to makeRequest, whose parsed users go to m_reInitUi to be appended to the adapter.
 * The end-of-list scroll listener resends that stored model with its page index raised by one
 * until mIsEndOfExpertList is set. Filters arrive through onActivityResult and are dropped by
 * imgClear or the clear menu item, and the filter, model, page and end flag survive recreation in
 * the saved-state bundle.
 */
package com.talmetec.teleyare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.SearchFeaturesActivity;
import com.talmetec.teleyare.adapter.ExpertListAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel;
import com.talmetec.teleyare.models.srearch.freatures.WebserviceSearchFeatureModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.EndlessScrollListener;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertListFragment extends BaseSwipeRefreshFragment implements ExpertWorkingTimeController.CalendarListener {
    /**
     * Callback for one expert-list request: onReceiveUsers gets the parsed users, and onFail gets
     * a network or parse error.
     */
    public static interface OnWebserviceUsersListener {
        void onReceiveUsers(ArrayList<UserModel> users);

        void onFail(Exception exception);
    }

    protected static final String ARG_TITLE = "ARG_TITLE";
    protected static final String ARG_FEATURE = "ARG_FEATURE";
    protected static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    protected static final String ARG_WEB_SERVICE_SEARCH_FEATURES_MODEL = "ARG_WEB_SERVICE_SEARCH_FEATURES_MODEL";
    private static final String STATE_WEB_FEATURES_SERVICE_MODEL = "STATE_WEB_FEATURES_SERVICE_MODEL";
    private static final String STATE_FEATURE_LIST = "STATE_FEATURE_LIST";
    private static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER ";
    private static final String STATE_IS_END_OF_EXPERT = "STATE_IS_END_OF_EXPERT";

    /**
     * Filter chosen on the search screen; null means no filter, and m_makeRequestForExpertList
     * then chooses the model itself.
     */
    private ArrayList<SearchFeaturesModel> mFeaturesList;
    /**
     * Page index for the next load: refreshContent sets it to 0, and onEndOfList sets it to the
     * stored model's index plus one.
     */
    private int mPageNumber = 1;
    /**
     * Set when a reply shows there are no further pages; while true, onEndOfList sends no request.
     */
    private boolean mIsEndOfExpertList;
    /**
     * Taken from the first expert of each non-empty reply, then passed to the search screen and
     * into the default model.
     */
    private boolean mIsListAsTelefun;

    /**
     * Model of the last request sent; paging raises its page index, and setting it to null stops
     * paging until the next request stores a new one.
     */
    private WebserviceSearchFeatureModel mWebserviceSearchFeatureModel;
    protected ExpertListAdapter mAdapter;
    protected ExpertWorkingTimeController mExpertWorkingTimeController;
    protected ListView listView;
    protected TextView tvEmpty;
    protected View loadingView;
    protected View listViewFooter;
    protected TextView tvFilter;
    protected View lyFilter;
    protected ImageView imgClear;
    private View loadingViewFooter;
    private TextView tvExplainFooter;
    private View lyRootFooter;
    /**
     * 0 when the arguments carry no category id, because Bundle.getLong returns 0 for a missing
     * key.
     */
    protected long mCategoryId = 0;
    private EndlessScrollListener mEndlessListScroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores state before anything reads these fields; on first creation the bundle is null
        // and the defaults stay.
        m_init_saveInstanceState(savedInstanceState);
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        // Paired with the removal in onDestroy, so updates go on after another screen was shown.
        mExpertWorkingTimeController.addOnCalendarListener(this);
        // getArguments() is dereferenced directly, so the fragment must be built with arguments,
        // as both factories do.
        mTitle = getArguments().getString(ExpertListFragment.ARG_TITLE);

        mCategoryId = getArguments().getLong(ExpertListFragment.ARG_CATEGORY_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expert_list, container, false);
        loadingView = rootView.findViewById(R.id.loadingView);
        initSwipeRefreshLayout(rootView);
        m_init_imgClear(rootView);
        tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
        lyFilter = rootView.findViewById(R.id.lyFilter);
        // Creates the footer, the scroll listener and mAdapter, all of which refreshContent below
        // uses, so this must run first.
        m_init_listView(rootView);

        tvFilter = (TextView) rootView.findViewById(R.id.tvFilter);
        ((BaseActivity) getActivity()).setTitle(mTitle);
        // Runs on every view creation, so returning to this fragment reloads the list from page
        // zero.
        refreshContent();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the features result is handled; requestCode is not checked.
        if (resultCode == SearchFeaturesActivity.RESULT_FEATURES) {
            if (data != null) {
                ArrayList<SearchFeaturesModel> featuresList = data.getParcelableArrayListExtra(SearchFeaturesActivity.EXTRA_SEARCH_FEATURE_LIST);
                String stringFilter = SearchFeaturesModel.toString(getActivity(), featuresList);
                // A selection that renders to a null or empty filter text is ignored, and the
                // current list stays.
                if (!(stringFilter == null || stringFilter.equals(""))) {
                    mFeaturesList = featuresList;
                    // Clearing the stored model blocks onEndOfList paging until the new request
                    // stores its own.
                    mWebserviceSearchFeatureModel = null;

                    loadingView.setVisibility(View.VISIBLE);
                    lyFilter.setVisibility(View.VISIBLE);
                    mEndlessListScroll.reInit();
                    lyRootFooter.setVisibility(View.GONE);

                    tvFilter.setText(stringFilter);
                    mAdapter.clear();
                    // Goes straight to the request, so mPageNumber is not reset here; the page
                    // index is whatever the model built from the list carries.
                    refreshContent(featuresList);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate, so the controller stops calling back into a
        // destroyed fragment.
        mExpertWorkingTimeController.removeCalendarListener(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The model and the filter list may be null, and they are restored as null.
        outState.putParcelable(STATE_WEB_FEATURES_SERVICE_MODEL, mWebserviceSearchFeatureModel);
        outState.putParcelableArrayList(STATE_FEATURE_LIST, mFeaturesList);
        outState.putInt(STATE_PAGE_NUMBER, mPageNumber);
        outState.putBoolean(STATE_IS_END_OF_EXPERT, mIsEndOfExpertList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_expert_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled items still go on to super.onOptionsItemSelected at the end.
        switch (id) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_search_features:
// Start the SearchFeaturesActivity activity
                SearchFeaturesActivity.startActivityForResult(this, mCategoryId, mFeaturesList, mIsListAsTelefun, SearchFeaturesActivity.REQUEST_FEATURES);
                break;
            case R.id.action_clear_fliter:
                // Same as the filter bar's clear button: this category's list without filters.
                imgClear.performClick();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshContent() {
        // This page index is applied only to a model taken from the arguments; a model built from
        // mFeaturesList keeps its own index.
        mPageNumber = 0;
        mAdapter.clear();
        mEndlessListScroll.reInit();
        lyRootFooter.setVisibility(View.GONE);


        // Passing null lets m_makeRequestForExpertList use the argument model or the category
        // default.
        if (mFeaturesList == null) {
            m_makeRequestForExpertList_and_initMainLoadUIs(null);
        } else {
            WebserviceSearchFeatureModel features = WebserviceSearchFeatureModel.from(getActivity(), mFeaturesList);
            m_makeRequestForExpertList_and_initMainLoadUIs(features);
        }
    }

    /**
     * Builds a model from the list and requests it without clearing the adapter or showing the
     * loading view; onActivityResult does both first.
     */
    public void refreshContent(ArrayList<SearchFeaturesModel> featuresList) {
        m_makeRequestForExpertList(WebserviceSearchFeatureModel.from(getActivity(), featuresList));
    }

    @Override
    public void onOnlineExpert(UserModel expert) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOfflineExpert(UserModel expert) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFloatingActionButtonClick(View view) {
        Intent in = new Intent(getActivity(), CategoryListActivity.class);
        ((BaseActivity) getActivity()).startActivity_andFinishOldActivities(in);
    }

    protected void m_init_listView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.recyclerView);


        mEndlessListScroll = new EndlessScrollListener(new EndlessScrollListener.OnEndlessScrollListener() {
            @Override
            public void onEndOfList() {
                // Needs a stored model and no end flag. For example, a model at page index 2 sets
                // mPageNumber to 3, the model's index to 3, and sends that same model again.
                if (mWebserviceSearchFeatureModel != null && !mIsEndOfExpertList) {
                    mPageNumber = mWebserviceSearchFeatureModel.getPageIndex() + 1;
                    mWebserviceSearchFeatureModel.setPageIndex(mPageNumber);
                    m_makeRequestForExpertList_and_initLoadMoreFooterUIs(mWebserviceSearchFeatureModel);
                }
            }
        });
        listView.setOnScrollListener(mEndlessListScroll);
        // The footer is added before setAdapter, as older ListView versions reject footers added
        // after an adapter is set.
        listView.addFooterView(m_getListViewFooter());
        listView.setAdapter(m_getAdapter());
    }

    protected void m_init_imgClear(View rootView) {
        imgClear = (ImageView) rootView.findViewById(R.id.imgClear);
        // Drops the filter and the stored model, then reloads page zero of the unfiltered list.
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyFilter.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);

                mFeaturesList = null;
                mWebserviceSearchFeatureModel = null;
                refreshContent();
            }
        });
    }

    private void m_init_saveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWebserviceSearchFeatureModel = savedInstanceState.getParcelable(STATE_WEB_FEATURES_SERVICE_MODEL);
            mFeaturesList = savedInstanceState.getParcelableArrayList(STATE_FEATURE_LIST);
            mPageNumber = savedInstanceState.getInt(STATE_PAGE_NUMBER);
            mIsEndOfExpertList = savedInstanceState.getBoolean(STATE_IS_END_OF_EXPERT);
        }
    }

    protected void initEmptyResults(boolean isEmpty) {
        if (isEmpty) {
            tvEmpty.setText(mLanguage.getText("not_any_experts"));
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * With justRepresentOnlineExpert true, offline experts are removed from the caller's own list.
     * The i-- keeps the index on the element that shifted into slot i: removing b from [a, b, c]
     * moves c to index 1, which is checked next.
     */
    protected void m_reInitUi(boolean justRepresentOnlineExpert, ArrayList<UserModel> users) {
        if (justRepresentOnlineExpert) {
            for (int i = 0; i < users.size(); i++) {
                UserModel expert = users.get(i);
                if (!mExpertWorkingTimeController.isExpertOnline(expert)) {
                    users.remove(i);
                    i--;
                }
            }
        }
        if (users.size() > 0) {
            // The whole reply is judged by its first expert; an empty reply keeps the previous
            // value.
            mIsListAsTelefun = users.get(0).isTeleFun();
        }

        mAdapter.addAll(users);

        // Registers a copy of every adapter item, not only the new page, so the controller's list
        // is separate from the adapter's.
        mExpertWorkingTimeController.registerExpertForOnlineOfflineStates(m_cloneOf(mAdapter.getItems()));


        hideRefresh();

        // Checked after appending, so an empty later page does not show the empty text while
        // earlier rows remain.
        initEmptyResults(mAdapter.getCount() == 0);
        loadingView.setVisibility(View.GONE);
    }

    protected void m_reInitUi(ArrayList<UserModel> users) {
        m_reInitUi(false, users);
    }

    /**
     * Creates and stores mAdapter as a side effect; subclasses override this to change what a row
     * tap opens.
     */
    protected ExpertListAdapter m_getAdapter() {
        mAdapter = new ExpertListAdapter(getActivity());
        mAdapter.setExpertListAdapterListener(new ExpertListAdapter.ExpertListAdapterListener() {
            @Override
            public void onSelectUser(UserModel user, ImageView userPhoto, TextView tvExpertFullName) {
                ExpertProfileActivity.startActivity((BaseActivity) getActivity(), userPhoto, null, user);
            }
        });
        return mAdapter;
    }

    /**
     * Shallow copy: a new list holding the same UserModel objects.
     */
    protected ArrayList<UserModel> m_cloneOf(ArrayList<UserModel> users) {
        ArrayList<UserModel> rtValue = new ArrayList<UserModel>();
        rtValue.addAll(users);
        return rtValue;
    }

    /**
     * Sends the model to the search service; the favourites subclass replaces this and ignores the
     * model.
     */
    protected void makeRequest(WebserviceSearchFeatureModel webserviceSearchFeatureModel) {
        showRefresh();
        m_makeRequestFor_ExpertList(getActivity(), getView(), webserviceSearchFeatureModel, new OnWebserviceUsersListener() {
            @Override
            public void onReceiveUsers(ArrayList<UserModel> users) {
                hideRefresh();
                boolean isUsersCountMoreThanRequestedPageSize = users.size() > WebserviceSearchFeatureModel.DEFAULT_PAGE_SIZE;

                // The end is declared for a reply shorter or longer than DEFAULT_PAGE_SIZE. With a
                // size of 10, 7 users end the list, 10 allow another page, and 12 also end it.
                mIsEndOfExpertList = users.size() < WebserviceSearchFeatureModel.DEFAULT_PAGE_SIZE || isUsersCountMoreThanRequestedPageSize;

                m_reInitUi(users);

                // The "no_more_expert" footer shows only once there are at least 4 rows; shorter
                // lists end with the footer hidden.
                if (mAdapter.getCount() >= 4 && mIsEndOfExpertList) {
                    lyRootFooter.setVisibility(View.VISIBLE);
                    tvExplainFooter.setText(mLanguage.getText("no_more_expert"));
                    loadingViewFooter.setVisibility(View.GONE);
                } else {
                    lyRootFooter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Exception exception) {
                hideRefresh(true);
                // A failed next page takes its "please wait" footer away too.
                lyRootFooter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests the list of experts matching the given search features from the server
     */
    private void m_makeRequestFor_ExpertList(Context context, View aView, WebserviceSearchFeatureModel features
            , @NonNull final OnWebserviceUsersListener usersListener) {
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // features must not be null; its JSON goes in a single "data" parameter.
        params.add(new BasicNameValuePair("data", features.getJson()));

        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                if (data != null)
                    try {
                        ArrayList<UserModel> userList = new ArrayList<UserModel>();
                        // The reply must be a JSON array of expert objects; anything else goes to
                        // onFail.
                        JSONArray users = new JSONArray(data);
                        for (int i = 0; i < users.length(); i++) {
                            // A bad item reports onFail, but the loop goes on and onReceiveUsers
                            // still gets the items that parsed, so both callbacks can run for one
                            // reply.
                            try {
                                JSONObject object = users.getJSONObject(i);
                                UserModel user = UserModel.fromJsonObject_v2(object);
                                userList.add(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFail(e);
                            }
                        }
                        usersListener.onReceiveUsers(userList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFail(e);
                    }
            }

            @Override
            public void onFail(Exception exception) {
                usersListener.onFail(exception);
            }
        };

        module.url(G.BASE_URL_MOBILE_API_v2 + "getExpertsBySearchParam");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Model choice: the given one, else the argument model with its page index set to mPageNumber,
     * else a default from the category id, the user's uuid and mIsListAsTelefun. The chosen model
     * is stored so that paging continues it.
     */
    private void m_makeRequestForExpertList(WebserviceSearchFeatureModel features) {
        final Bundle args = getArguments();
        if (features == null) {
            features = args.getParcelable(ARG_WEB_SERVICE_SEARCH_FEATURES_MODEL);
            // Paging advanced this same model's page index; a load from the top starts at the page
            // that refreshContent set.
            if (features != null)
                features.setPageIndex(mPageNumber);
        }

        if (features == null) {
            features = WebserviceSearchFeatureModel.getStaticFeatures(getActivity(), mCategoryId, Social.getInstance(getActivity()).getUserUuid(), mIsListAsTelefun);
        }

        mWebserviceSearchFeatureModel = features;
        makeRequest(features);
    }

    /**
     * Inflates the footer once and caches its inner views; later calls return the same view.
     */
    protected View m_getListViewFooter() {
        if (listViewFooter == null) {
            listViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.item_load_more, null, false);
            loadingViewFooter = listViewFooter.findViewById(R.id.loadingView);
            tvExplainFooter = (TextView) listViewFooter.findViewById(R.id.tvExplain);
            lyRootFooter = listViewFooter.findViewById(R.id.lyRoot);
        }
        return listViewFooter;
    }

    /**
     * Shows the footer with "please_wait" and its spinner while the next page loads; the reply in
     * makeRequest then hides the footer or switches it to the end text.
     */
    private void m_makeRequestForExpertList_and_initLoadMoreFooterUIs(WebserviceSearchFeatureModel features) {
        lyRootFooter.setVisibility(View.VISIBLE);
        tvExplainFooter.setText(mLanguage.getText("please_wait"));
        loadingViewFooter.setVisibility(View.VISIBLE);
        m_makeRequestForExpertList(features);
    }

    /**
     * Shows the full-screen loading view for a load from the top; m_reInitUi hides it.
     */
    private void m_makeRequestForExpertList_and_initMainLoadUIs(WebserviceSearchFeatureModel features) {
        loadingView.setVisibility(View.VISIBLE);
        m_makeRequestForExpertList(features);
    }

    private boolean zzzz_m_isEquals(ArrayList<SearchFeaturesModel> f1, ArrayList<SearchFeaturesModel> f2) {
        return false;
    }




    /**
     * Arguments carry the category id, the title key used as the screen title, and a feature flag
     * of false.
     */
    public static ExpertListFragment newInstance(CategoryModel category) {
        ExpertListFragment fragment = new ExpertListFragment();
        Bundle args = new Bundle();
        args.putLong(ExpertListFragment.ARG_CATEGORY_ID, category.getId());
        args.putString(ExpertListFragment.ARG_TITLE, category.getTitleKey());
        args.putBoolean(ExpertListFragment.ARG_FEATURE, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses a fragment found by the class-name tag, and otherwise commits a replace with no
     * transition; the category is ignored when a fragment already exists.
     */
    public static ExpertListFragment attach(FragmentManager fm, int frameResId, CategoryModel category) {
        String FRAGMENT_TAG = ExpertListFragment.class.getSimpleName();
        ExpertListFragment fragment = (ExpertListFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            // start with 0 so the animation doesn't play when this is created
            final FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragment = newInstance(category);
            ft.replace(frameResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }
        return fragment;
    }

}
