/*
 * Adds pull-to-refresh to BaseFragment. Subclasses call initSwipeRefreshLayout with their inflated
 * root, implement refreshContent, and call showRefresh and hideRefresh around their loading. The
 * root is kept so hideRefresh can also hide a loadingView inside it. A layout without the swipe
 * view still works, since every use of mSwipeRefreshLayout is null-checked.
 */
package com.talmetec.teleyare.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.views.ViewManager;

public abstract class BaseSwipeRefreshFragment extends BaseFragment {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mRootView;

    protected void initSwipeRefreshLayout(View rootView) {
        this.mRootView = rootView;
        //swipe refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent();

                    // The reload starts before this check, so when offline only the spinner is
                    // stopped here and the request still runs.
                    final boolean connected = ((BaseActivity) getActivity()).checkForInternetAccess();
                    if (!connected) {
                        hideRefresh();
                    }
                }

            });
        }
    }

    protected abstract void refreshContent();

    protected void hideRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // The catch covers a root with no loadingView, and a hideRefresh call that comes before
        // initSwipeRefreshLayout has set mRootView.
        try {
            mRootView.findViewById(R.id.loadingView).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With timeout set, this overload also shows the timeout message when a swipe layout exists.
     */
    protected void hideRefresh(boolean timeout) {
        hideRefresh();
        if (timeout && mSwipeRefreshLayout != null) {
            ViewManager.getInstance().showMessageErrorForTimeout(mSwipeRefreshLayout);
        }
    }

    protected void showRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

}
