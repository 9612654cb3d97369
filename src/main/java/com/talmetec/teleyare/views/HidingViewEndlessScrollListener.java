package com.talmetec.teleyare.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Reports scrolling down (onHide) and up (onShow), so that a view can get out of the way, and asks
 * for the next page when the end of the list comes into view. Like EndlessScrollListener it asks
 * once and then waits until the list has grown, and it does not page an empty list.
 */
public class HidingViewEndlessScrollListener extends RecyclerView.OnScrollListener {

    public interface OnHidingScrollListener {
        void onShow();

        void onHide();

        void onEndOfList();
    }

    private static final int HIDE_THRESHOLD = 20;

    private final int mExtraRowCount;
    private final LinearLayoutManager mLayoutManager;
    private final OnHidingScrollListener mListener;
    private int mItemCountAtLastRequest;
    private int mScrolledDistance;
    private boolean mIsViewVisible = true;

    /**
     * @param hasHeader whether the adapter's first row is a header, not an item
     * @param hasFooter whether the adapter's last row is a footer, not an item
     */
    public HidingViewEndlessScrollListener(boolean hasHeader, boolean hasFooter, LinearLayoutManager layoutManager, OnHidingScrollListener listener) {
        mExtraRowCount = (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
        mLayoutManager = layoutManager;
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A run of scrolling against the current state, longer than the threshold, changes it.
        if (mIsViewVisible && mScrolledDistance > HIDE_THRESHOLD) {
            mIsViewVisible = false;
            mScrolledDistance = 0;
            mListener.onHide();
        } else if (!mIsViewVisible && mScrolledDistance < -HIDE_THRESHOLD) {
            mIsViewVisible = true;
            mScrolledDistance = 0;
            mListener.onShow();
        }
        if ((mIsViewVisible && dy > 0) || (!mIsViewVisible && dy < 0)) {
            mScrolledDistance += dy;
        }

        int rowCount = mLayoutManager.getItemCount();
        int itemCount = rowCount - mExtraRowCount;
        if (itemCount > mItemCountAtLastRequest && mLayoutManager.findLastVisibleItemPosition() >= rowCount - 1) {
            mItemCountAtLastRequest = itemCount;
            mListener.onEndOfList();
        }
    }
}
