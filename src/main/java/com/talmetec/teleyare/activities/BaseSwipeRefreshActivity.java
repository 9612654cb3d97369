package com.talmetec.teleyare.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.views.ViewManager;

/**
 * The activity twin of BaseSwipeRefreshFragment: pull to refresh calls refreshContent(), and
 * hideRefresh() stops the spinner and hides R.id.loadingView.
 */
public abstract class BaseSwipeRefreshActivity extends BaseActivity {

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /** Call after setContentView; a layout without swipeRefreshLayout leaves the field null. */
    protected void initSwipeRefreshLayout() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent();
                    if (!checkForInternetAccess()) {
                        hideRefresh();
                    }
                }
            });
        }
    }

    protected abstract void refreshContent();

    protected void showRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    protected void hideRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        View loadingView = findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /** Also shows the timeout message (the flag is not read, as in BaseSwipeRefreshFragment). */
    protected void hideRefresh(boolean timeout) {
        hideRefresh();
        if (mSwipeRefreshLayout != null) {
            ViewManager.getInstance().showMessageErrorForTimeout(mSwipeRefreshLayout);
        }
    }
}
