/*
 * Searches experts by free text and lists the results. The search field's text watcher, the search
 * icon and the keyboard search action all lead to doSearch, which sends a request only when the
 * field's text differs from mLastTotalSearchKeys. Typing is debounced by posting doSearch 500 ms
 * after each change. A web service reply is shown only if its keys still match the current field
 * text, so late replies for older text are dropped. Pull-to-refresh resets the adapter, footer and
 * last keys so the same text is searched again.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.TotalSearchActivity;
import com.talmetec.teleyare.adapter.TotalSearchResultAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.EndlessScrollListener;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Locale;

public class TotalSearchFragment extends BaseSwipeRefreshFragment {

    /**
     * Bundle keys for the paging state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IS_END_OF_EXPERT = "STATE_IS_END_OF_EXPERT";
    private static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER ";

    /**
     * Each keystroke posts its own delayed search with this wait and none is cancelled, so
     * repeated requests are prevented only by doSearch's key check.
     */
    private static final long SEARCH_DELAY_TYPING = 500; // 0.5 sec
    private EditText etSearch;
    private boolean mIsEndOfExpertList;
    private EndlessScrollListener mEndlessListScroll;
    private int mPageNumber = 1;
    protected View lyEmpty;
    protected TotalSearchResultAdapter mAdapter;
    protected ExpertWorkingTimeController mExpertWorkingTimeController;
    /**
     * Text of the last search sent; doSearch compares against it, and resetting it to an empty
     * string makes the next doSearch resend whatever non-empty text the field holds.
     */
    private String mLastTotalSearchKeys = "";
    protected View loadingView;
    protected ListView listView;
    protected View listViewFooter;
    private View loadingViewFooter;
    private TextView tvExplainFooter;
    private View lyRootFooter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the page number and end-of-list flag when the fragment is recreated; on a fresh
        // start the field defaults stay.
        m_init_saveInstanceState(savedInstanceState);
        mExpertWorkingTimeController = new ExpertWorkingTimeController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_total_search, container, false);

        loadingView = rootView.findViewById(R.id.loadingView);

        initSwipeRefreshLayout(rootView);
        lyEmpty = rootView.findViewById(R.id.lyEmpty);
        m_init_listView(rootView);
        m_init_etSearch(rootView);
        m_init_imgSearch(rootView);

        // Runs last because refreshContent uses mAdapter, mEndlessListScroll, lyRootFooter and
        // etSearch, all of which are set by the init calls above.
        refreshContent();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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

        switch (id) {
            case android.R.id.home:
                getActivity().onBackPressed();

                break;
            // Clearing the filter opens a fresh TotalSearchActivity; the case still falls through
            // to the superclass return.
            case R.id.action_clear_fliter:
                Intent in = new Intent(getActivity(), TotalSearchActivity.class);
                startActivity(in);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshContent() {
        // Paging restarts at 0 and the load-more footer is hidden, since the results are rebuilt
        // from scratch.
        mPageNumber = 0;
        mAdapter.clear();
        mEndlessListScroll.reInit();
        lyRootFooter.setVisibility(View.GONE);
        // The field's text is searched again; the reply (or an empty field) stops the spinner.
        mLastTotalSearchKeys = "";
        // doSearch leaves mLastTotalSearchKeys at an empty string only when the field itself is
        // empty, which is the case the check below detects.
        doSearch();
        if (mLastTotalSearchKeys.equals(""))
            hideRefresh();
    }

    @Override
    public void onFloatingActionButtonClick(View view) {
        Intent in = new Intent(getActivity(), CategoryListActivity.class);
        ((BaseActivity) getActivity()).startActivity_andFinishOldActivities(in);
    }

    private void m_init_imgSearch(View rootView) {
        rootView.findViewById(R.id.imgSearch)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the icon searches at once, but only if the text changed since
                        // the last request.
                        doSearch();
                    }
                });
    }

    protected void m_init_listView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.listView);

        mEndlessListScroll = new EndlessScrollListener(
                new EndlessScrollListener.OnEndlessScrollListener() {
                    @Override
                    public void onEndOfList() {
                    }
                });
        listView.setOnScrollListener(mEndlessListScroll);

        // The footer comes from m_getListViewFooter, which also caches lyRootFooter for
        // refreshContent.
        listView.addFooterView(m_getListViewFooter());

        listView.setAdapter(m_getAdapter());
    }

    private void m_init_etSearch(View rootView) {
        etSearch = (EditText) rootView.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field drops the results and resets the last keys, so retyping the
                // same text sends a fresh request instead of being skipped.
                if (editable.toString()
                        .equals("")) {
                    mAdapter.clear();
                    mLastTotalSearchKeys = "";
                    loadingView.setVisibility(View.GONE);
                    lyEmpty.setVisibility(View.GONE);
                } else {
                    // Search once the user pauses typing
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            doSearch();
                        }
                    };
                    handler.postDelayed(runnable, SEARCH_DELAY_TYPING);

                    // The spinner is not shown when the text already matches the last request,
                    // because doSearch will send nothing and no reply would hide it.
                    boolean isSameKeys = mLastTotalSearchKeys.equals(etSearch.getText()
                            .toString()) && !mLastTotalSearchKeys.equals("");

                    if (loadingView.getVisibility() != View.VISIBLE && !isSameKeys) {
                        loadingView.setVisibility(View.VISIBLE);
                        lyEmpty.setVisibility(View.GONE);
                    }
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                }
                // Returns true for every action id, so the event is consumed even when it is not a
                // search.
                return true;
            }
        });
    }

    private void doSearch() {
        // This check removes duplicates among the delayed runnables, the icon, the keyboard action
        // and refreshContent; the keys are recorded before the request is sent.
        if (!mLastTotalSearchKeys.equals(etSearch.getText()
                .toString())) {
            mLastTotalSearchKeys = etSearch.getText()
                    .toString();
            m_makeRequestForSearch(mLastTotalSearchKeys);
        }
    }

    private void m_init_saveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPageNumber = savedInstanceState.getInt(STATE_PAGE_NUMBER);
            mIsEndOfExpertList = savedInstanceState.getBoolean(STATE_IS_END_OF_EXPERT);
        }
    }

    protected void initEmptyResults(boolean isEmpty) {
        if (isEmpty) {
            lyEmpty.setVisibility(View.VISIBLE);
        } else {
            lyEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Appends the users to whatever the adapter already holds, stops both the pull-to-refresh and
     * the center spinner, and shows the empty layout only when the adapter ends up with zero rows.
     */
    protected void m_reInitUi(boolean justRepresentOnlineExpert, ArrayList<UserModel> users) {
        mAdapter.addAll(users);

        hideRefresh();
        loadingView.setVisibility(View.GONE);

        // Empty result
        initEmptyResults(mAdapter.getCount() == 0);
    }

    protected void m_reInitUi(ArrayList<UserModel> users) {
        m_reInitUi(false, users);
    }

    protected TotalSearchResultAdapter m_getAdapter() {
        mAdapter = new TotalSearchResultAdapter(getActivity());
        mAdapter.setExpertListAdapterListener(new TotalSearchResultAdapter.TotalSearchAdapterListener() {
            @Override
            public void onSelectUser(UserModel user, ImageView userPhoto, TextView tvExpertFullName) {
                ExpertProfileActivity.startActivity((BaseActivity) getActivity(), userPhoto, null, user);
            }
        });
        return mAdapter;
    }

    protected void m_makeRequestForSearch(String keys) {
        // Numeric text is normalized before sending, and the reply handler normalizes the field
        // the same way so the two can compare equal.
        keys = m_getEnglishDigitExpertNumbersIfIsNotThat(keys);
        new ExpertProfileWebService(getBaseActivity()).makeRequestForTotalExpertSearch(keys, getBaseActivity(), etSearch, new ExpertProfileWebService.OnWebserviceTotalSearchResultListener() {
            @Override
            public void onReceiveResults(String keys, ArrayList<UserModel> users) {
                String etSearchKeys = m_getEnglishDigitExpertNumbersIfIsNotThat(etSearch.getText()
                        .toString());
                // Only a reply for the text still in the field is shown; results for text that was
                // typed over are logged and dropped, leaving the adapter untouched. The adapter is
                // cleared first so the reply replaces the list rather than extending it.
                if (keys.equals(etSearchKeys)) {
                    mAdapter.clear();
                    Log.i("SEARCH", "m_reInitUi(users)   key : " + keys + "    users count : " + users.size());
                    m_reInitUi(users);
                } else {
                    Log.i("SEARCH", keys + " <> " + etSearch.getText()
                            .toString());
                }
            }

            @Override
            public void onFail(Exception e) {
                Log.e("SEARCH", "fail : " + e);

                // On failure both spinners stop and a timeout message is shown, anchored on
                // loadingView. mLastTotalSearchKeys keeps the failed text, so the same text is not
                // sent again until it changes or refreshContent resets it.
                ViewManager.getInstance()
                        .showMessageErrorForTimeout(loadingView);
                hideRefresh();
                loadingView.setVisibility(View.GONE);

                e.printStackTrace();
            }
        });
    }

    /**
     * Parses the text as a long and prints it again with English digits. Long.parseLong accepts
     * any Unicode decimal digits, so non-Latin digit strings come back as ASCII, and leading zeros
     * drop: "007" becomes "7". Text that is not a whole number within long range throws, its stack
     * trace is printed, and the text is returned unchanged.
     */
    private String m_getEnglishDigitExpertNumbersIfIsNotThat(String keys) {
        try {
            long expertNum = Long.parseLong(keys);
            keys = String.format(Locale.ENGLISH, "%s", expertNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    protected View m_getListViewFooter() {
        // The footer and its child views are inflated and looked up only on the first call, then
        // reused.
        if (listViewFooter == null) {
            listViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.item_load_more, null, false);
            loadingViewFooter = listViewFooter
                    .findViewById(R.id.loadingView);
            tvExplainFooter = (TextView) listViewFooter
                    .findViewById(R.id.tvExplain);
            lyRootFooter = listViewFooter
                    .findViewById(R.id.lyRoot);
        }
        return listViewFooter;
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------------ Fragment Factory ----------------------------------
    //----------------------------------------------------------------------------------------------

    public static TotalSearchFragment newInstance() {
        TotalSearchFragment fragment = new TotalSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static TotalSearchFragment attach(FragmentManager fm,
                                             final int frameResId) {
        // The class's simple name is the tag, so a fragment already in the manager is returned as
        // is and no second one is added.
        String FRAGMENT_TAG = TotalSearchFragment.class.getSimpleName();
        TotalSearchFragment fragment = (TotalSearchFragment) fm.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragment = newInstance();
            ft.replace(frameResId, fragment, FRAGMENT_TAG);
            // commit schedules the transaction, so the returned fragment may not be attached yet
            // when the caller receives it.
            ft.commit();
        }

        return fragment;
    }
}
