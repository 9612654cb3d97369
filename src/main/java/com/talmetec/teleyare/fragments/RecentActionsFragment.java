/*
 * Shows a feed of recent actions loaded from a web service in pages of COUNT_OF_LIST items, with a
 * banner slider above it. Older pages are requested with the sentinel LOAD_MORE_OLD_ACTIONS and a
 * skip count equal to the items already shown, and are appended. Newer items are requested from
 * mLastTimeStamp on pull-to-refresh and on later resumes, and are put at the top. Every request
 * shows the adapter's footer loading view until it finishes, and onResume reads that view to avoid
 * starting a second request. The list, the timestamp and the first-resume flag are saved with the
 * instance state and restored before the adapter is built.
 */
package com.talmetec.teleyare.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.adapter.RecentActionsAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.MyException;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.messaging.MyXMPP;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.fragments.sliding.SlidingPhotosFragment;
import com.talmetec.teleyare.models.BannerModel;
import com.talmetec.teleyare.models.RecentActionModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.HidingViewEndlessScrollListener;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class RecentActionsFragment extends BaseSwipeRefreshFragment {
    //region Constants
    private static final String STATE_RECENT_ACTION_LIST = "STATE_RECENT_ACTION_LIST";
    private static final String STATE_LAST_TIME_STAMP = "STATE_LAST_TIME_STAMP";
    private static final String STATE_IS_FIRST_RESUME = "STATE_IS_FIRST_RESUME";
    /**
     * Passed as fromTimeStamp to mean "fetch an older page" rather than a real time, and also the
     * starting value of mLastTimeStamp, meaning no server time has been stored yet.
     */
    private static final long LOAD_MORE_OLD_ACTIONS = 1;
    /**
     * Page size sent as a path segment of every recent-actions request.
     */
    private static final int COUNT_OF_LIST = 30;
    //endregion


    //region Instance Variables
    private final int mActionType = 0;
    private RecyclerView recyclerView;
    private RecentActionsAdapter mAdapter;
    private Toolbar mToolbar;
    private ArrayList<RecentActionModel> mRecentActions;
    private MyXMPP xmpp;
    private SlidingPhotosFragment mSlidingPhotosFragment;
    private ExpertWorkingTimeController mExpertWorkingTimeController;
    /**
     * Stays at the sentinel until the first parsed response replaces it with the server time in
     * seconds.
     */
    private long mLastTimeStamp = LOAD_MORE_OLD_ACTIONS;
    /**
     * Lets the first onResume skip fetching new items, because onCreateView has already started a
     * load. It is saved with the state, so a recreated fragment keeps the value it had.
     */
    private boolean mIsFirstOnResume = true;
    //endregion

    public static RecentActionsFragment newInstance(int sectionNumber) {
        RecentActionsFragment fragment = new RecentActionsFragment();


        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecentActionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from G.serverTimeInMilliSecond; the response handler reads its online server time
        // to set mLastTimeStamp.
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent_actions, container, false);

        // Must run before m_init_recyclerView, because the adapter is built from the restored
        // mRecentActions. On a fresh start that list stays null.
        m_init_savedInstanceState(savedInstanceState);
        initSwipeRefreshLayout(rootView);
        m_init_recyclerView(rootView, container);
        m_init_btnCategories(rootView, container);
        m_init_bannersFragment();
        m_init_toolbar(rootView);
        // The refresh indicator stays up until the first recent-actions response or failure calls
        // hideRefresh.
        showRefresh();
        m_init_GiftMessagesForNewUser();

        // Runs after m_init_bannersFragment, because the response handler writes into
        // mSlidingPhotosFragment.
        m_makeRequestFor_banners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mAdapter exists here because onCreateView built it. A GONE footer means no request is in
        // flight. For example, the first resume only clears the flag, and a later resume with an
        // idle footer fetches new items with no listener.
        if(!mIsFirstOnResume && mAdapter.getFooterLoadingView().getVisibility() == View.GONE) {
            m_makeRequestFor_recentActions_forNewActions(null);
        }else mIsFirstOnResume = false;
    }

    @Override
    protected void refreshContent() {
        // Pull-to-refresh fetches items newer than mLastTimeStamp. onFail also runs when a
        // response does not parse, so a parse error shows the timeout message too.
        m_makeRequestFor_recentActions_forNewActions(new RecentActionListenerWebservice() {
            @Override
            public void onReceiveRecentActions(final ArrayList<RecentActionModel> recentActionModels) {
                Toast.makeText(getActivity(), mLanguage.getText("recent_action_updated"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                ViewManager.getInstance().showMessageErrorForTimeout(getView());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's items rather than mRecentActions, so pages loaded after creation are
        // restored as well.
        outState.putParcelableArrayList(STATE_RECENT_ACTION_LIST, mAdapter.getItems());
        outState.putLong(STATE_LAST_TIME_STAMP, mLastTimeStamp);
        outState.putBoolean(STATE_IS_FIRST_RESUME, mIsFirstOnResume);

        super.onSaveInstanceState(outState);
    }

    public static RecentActionsFragment newInstance() {
        return new RecentActionsFragment();
    }

    /**
     * Reuses a fragment already registered under the class-name tag. Otherwise it adds a new one,
     * and because commit is asynchronous the returned fragment may not be attached yet.
     */
    public static RecentActionsFragment attach(FragmentManager fm, int frameContentResId) {
        final String FRAGMENT_TAG = RecentActionsFragment.class.getSimpleName();

        RecentActionsFragment fragment = (RecentActionsFragment) fm.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = newInstance();
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }

        return fragment;
    }

    //region Initializers

    private void m_init_savedInstanceState(Bundle savedInstanceState) {
        // A null bundle means a fresh start, and the field defaults stay in place.
        if(savedInstanceState != null) {
            mRecentActions = savedInstanceState.getParcelableArrayList(STATE_RECENT_ACTION_LIST);
            mLastTimeStamp = savedInstanceState.getLong(STATE_LAST_TIME_STAMP);
            mIsFirstOnResume = savedInstanceState.getBoolean(STATE_IS_FIRST_RESUME);
        }
    }

    /**
     * A toolbar in this layout becomes the activity's action bar with the title, logo and up arrow
     * hidden. Without one, the activity's own toolbar is used.
     */
    private void m_init_toolbar(View rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            getBaseActivity().setSupportActionBar(mToolbar);

            getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getBaseActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
            getBaseActivity().getSupportActionBar().setDisplayUseLogoEnabled(false);
        }else {
            mToolbar = getBaseActivity().getToolbar();
        }
    }

    private void m_init_recyclerView(View rootView, ViewGroup container) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // m_getAdapter also assigns mAdapter, which the check below and every request helper
        // depend on.
        recyclerView.setAdapter(m_getAdapter(recyclerView));
        recyclerView.setOnScrollListener(new HidingViewEndlessScrollListener(false, true, layoutManager, new HidingViewEndlessScrollListener.OnHidingScrollListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onHide() {

            }

            @Override
            public void onEndOfList() {
                Log.e("LOAD_MORE", "LOAD_MORE");
                // Scrolling to the end asks for the next older page.
                m_makeRequestFor_recentActions();
            }
        }));

        // Loads the first page only when nothing was restored from saved state.
        if (mAdapter.getCount() == 0) {
            m_makeRequestFor_recentActions();
        }
    }

    private void m_init_GiftMessagesForNewUser() {
        // The flag is cleared as soon as the dialog is shown, so the gift message appears for one
        // view creation only.
        if (Social.getInstance(getBaseActivity()).isNewRegisteredUser()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(mLanguage.getText("credit_gift"));
            alertDialog.setMessage(mLanguage.getText("credit_gift_message"));
            alertDialog.setPositiveButton(mLanguage.getText("ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();

            Social.getInstance(getActivity()).setNewRegisteredUser(false);

        }
    }

    private void m_init_bannersFragment() {
        // The banner fragment lives in the activity's fragment manager under a fixed tag, so an
        // existing one is reused across recreation.
        mSlidingPhotosFragment = (SlidingPhotosFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_BANNER");

        if (mSlidingPhotosFragment == null) {
            FragmentTransaction ft = getBaseActivity().getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);        // disable animation
            mSlidingPhotosFragment = SlidingPhotosFragment.newInstance();
            ft.replace(R.id.frameBanner, mSlidingPhotosFragment, "FRAGMENT_TAG_BANNER");
            ft.commit();
        }

        // The listener is set again on every view creation, so banner clicks reach this fragment
        // instance.
        mSlidingPhotosFragment.setOnSlidingPhotoFragmentListener(new SlidingPhotosFragment.OnSlidingPhotosFragmentListener() {
            @Override
            public void onBannerClick(BannerModel bannerModel) {
                if (bannerModel.getDataUri() != null) {
                    if (bannerModel.getDataUri().getScheme().equals("teleyare")) {
                        String source = bannerModel.getDataUri().getAuthority();
                        String id = bannerModel.getDataUri().getPathSegments().get(0);
                        if (source.equals("expert")) {
                            ExpertProfileActivity.startActivity(getBaseActivity(), null, id);
                        } else if (source.equals("category")) {
                            CategoryListActivity.startActivity(getBaseActivity(), id);
                        }
                    } else {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(bannerModel.getDataUri());

                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void m_init_btnCategories(View rootView, ViewGroup container) {
        View btnCategories = rootView.findViewById(R.id.btnCategory);
        btnCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().startMainCategoryActivity(getBaseActivity());
            }
        });
    }


    /**
     * Creates the adapter and stores it in mAdapter. An item click opens the expert profile with
     * the photo view passed along, and the load-more row asks for an older page.
     */
    private RecentActionsAdapter m_getAdapter(RecyclerView recyclerView) {
        mAdapter = new RecentActionsAdapter(recyclerView, getActivity(), mRecentActions);
        mAdapter.setAdapterListener(new RecentActionsAdapter.AdapterRecentActionModelListener() {
            @Override
            public void onItemClick(RecentActionModel recentActionModel, ImageView imgExpertPhoto) {
                ExpertProfileActivity.startActivity((BaseActivity) getActivity(), imgExpertPhoto, recentActionModel.getExpertNumber());
            }

            @Override
            public void onLoadMoreClick(View itemView) {
                m_makeRequestFor_recentActions();
            }
        });
        return mAdapter;
    }

    private ArrayList<String> m_getSampleURLs() {
        ArrayList<String> rt = new ArrayList<String>();
        rt.add("http://www.bannerhost.example/apk/banner-03.jpg");
        rt.add("http://www.bannerhost.example/apk/banner-05.jpg");
        return rt;
    }
    //endregion

    //region Web Services
    private void m_makeRequestFor_banners() {
        // Banners may come from a cache for up to 8 * 60 = 480 minutes. Failures are only printed
        // and leave the slider as it was.
        ModuleWebservice module = new ModuleWebservice(getActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    ArrayList<BannerModel> banners = BannerModel.fromJson(data);
                    mSlidingPhotosFragment.setBanners(banners);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onFail(e);
                }
            }

            @Override
            public void onFail(Exception exception) {
                exception.printStackTrace();
            }
        };
        module.url(G.BASE_URL_MOBILE_API_v1 + "getBanners");
        module.setOnModuleWebserviceListener(listener);
        module.enableCache(true);
        module.cacheExpireTimeInMinutes(8 * 60);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();
    }

    /**
     * Shared by every feed request. A skip of 0 adds no segment; otherwise it adds "/skip". An
     * older page with 45 items shown asks for getNewActivities/1/0/30/45, and a refresh asks for
     * getNewActivities/<mLastTimeStamp>/0/30.
     */
    private void m_makeRequestFor_recentActions(final long fromTimeStamp, long skipItems, final View loadingView, final RecentActionListenerWebservice onRecentActionListener) {
        String skipRowCount = "";
        if (skipItems != 0) {
            skipRowCount = "/" + skipItems;
        }

        // fromTimeStamp is in seconds, so it is multiplied by 1000 for Date.
        Log.d("TIME", "------------recent action time : " + new Date(fromTimeStamp * 1000));
        // The footer stays visible for the whole request; onResume reads it to tell whether a
        // request is running.
        loadingView.setVisibility(View.VISIBLE);
        ModuleWebservice module = new ModuleWebservice(getActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                // Any response, parsed or not, clears the pull-to-refresh indicator.
                hideRefresh();

                try {
                    Log.i("LOG", "recent actions data : " + data);

                    ArrayList<RecentActionModel> recentActions = RecentActionModel.from(data);
                    if (recentActions.size() == 0 && fromTimeStamp == LOAD_MORE_OLD_ACTIONS) {
                    }
                    // Stores the current server time in seconds, not the time of the newest item.
                    // For example, 1,700,000,000,123 ms becomes 1,700,000,000. It is updated only
                    // after the response parses, and by a page of older items only when it is the
                    // first: items posted since then are still to be asked for as new ones.
                    if (fromTimeStamp != LOAD_MORE_OLD_ACTIONS || mLastTimeStamp == LOAD_MORE_OLD_ACTIONS)
                        mLastTimeStamp = mExpertWorkingTimeController.getOnlineServerTime().getTime().getTime() / 1000;

                    // Older pages go at the end of the list and newer items go at the top, at
                    // index 0.
                    if (fromTimeStamp == LOAD_MORE_OLD_ACTIONS)
                        mAdapter.addAll(recentActions);
                    else
                        mAdapter.addAll(0, recentActions);
                    // The listener is optional; scroll loads and resume loads pass null.
                    if(onRecentActionListener != null)
                        onRecentActionListener.onReceiveRecentActions(recentActions);

                } catch (JSONException e) {
                    // A parse failure is reported, then sent through onFail, which hides the views
                    // and notifies the listener.
                    G.trackException(getBaseActivity(), new MyException(e));
                    e.printStackTrace();
                    this.onFail(e);
                }
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFail(Exception exception) {
                hideRefresh();
                loadingView.setVisibility(View.GONE);
                if (onRecentActionListener != null)
                    onRecentActionListener.onFail();
            }
        };

        module.url(G.BASE_URL_COMMON_API_v1 + "getNewActivities/" + fromTimeStamp + "/0/" + COUNT_OF_LIST + skipRowCount);
        module.setOnModuleWebserviceListener(listener);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();
    }

    private void m_makeRequestFor_recentActions(final RecentActionListenerWebservice onRecentActionListenerWebservice) {
        Log.d("**LOAD", "m_makeRequestFor_recentActions() called");
        // The skip count is the number of items the adapter holds, so the next page starts after
        // what is already shown.
        m_makeRequestFor_recentActions(LOAD_MORE_OLD_ACTIONS, mAdapter.getCount(), mAdapter.getFooterLoadingView(), onRecentActionListenerWebservice);
    }

    private void m_makeRequestFor_recentActions() {
        Log.d("**LOAD", "m_makeRequestFor_recentActions() called");
        m_makeRequestFor_recentActions(LOAD_MORE_OLD_ACTIONS, mAdapter.getCount(), mAdapter.getFooterLoadingView(), null);
    }

    private void m_makeRequestFor_recentActions_forNewActions(final RecentActionListenerWebservice onRecentActionListenerWebservice) {
        // New items are always asked for from the stored time with no skip, and they share the
        // footer loading view with older-page loads.
        m_makeRequestFor_recentActions(mLastTimeStamp, 0, mAdapter.getFooterLoadingView(), onRecentActionListenerWebservice);
    }
    //endregion

    public interface RecentActionListenerWebservice {
        /**
         * Receives only the items from this response, after they have been added to the adapter.
         */
        void onReceiveRecentActions(ArrayList<RecentActionModel> recentActionModels);

        /**
         * Called on a network failure and also after a response fails to parse.
         */
        void onFail();
    }
}
