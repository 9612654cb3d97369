package com.talmetec.teleyare.views;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Asks for the next page when the end of a list comes into view. It asks once, then waits until
 * the list has grown, so a page on its way is not asked for again. An empty list is not paged:
 * its first page is the owner's to load. Header and footer rows of a ListView are not counted.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    public interface OnEndlessScrollListener {
        void onEndOfList();
    }

    private final OnEndlessScrollListener mListener;
    private int mItemCountAtLastRequest;

    public EndlessScrollListener(OnEndlessScrollListener listener) {
        mListener = listener;
    }

    /**
     * For a list that was emptied and is loaded again from its first page.
     */
    public void reInit() {
        mItemCountAtLastRequest = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int itemCount = totalItemCount;
        if (view instanceof ListView) {
            itemCount -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
        }
        if (itemCount > mItemCountAtLastRequest && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mItemCountAtLastRequest = itemCount;
            mListener.onEndOfList();
        }
    }
}
