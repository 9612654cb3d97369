/*
 * Drives HidingViewEndlessScrollListener through onScrolled with a LinearLayoutManager whose item
 * count and last visible position come from fields, recording each callback in mEvents. One test
 * checks end-of-list requests as pages arrive, and the other checks hide and show calls as the
 * scroll direction changes.
 */
package com.talmetec.teleyare.views;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HidingViewEndlessScrollListenerTest {

    private int mRows;
    private int mLastVisible;
    private String mEvents = "";

    private final HidingViewEndlessScrollListener mListener = new HidingViewEndlessScrollListener(false, true,
            new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
                @Override
                public int getItemCount() {
                    // The manager's counts are overridden so scroll() can set them without a real
                    // RecyclerView. onScrolled is called with a null view, so the listener has to
                    // read everything through this manager.
                    return mRows;
                }

                @Override
                public int findLastVisibleItemPosition() {
                    return mLastVisible;
                }
            }, new HidingViewEndlessScrollListener.OnHidingScrollListener() {
        @Override
        public void onShow() {
            mEvents += "show ";
        }

        @Override
        public void onHide() {
            mEvents += "hide ";
        }

        @Override
        public void onEndOfList() {
            mEvents += "end ";
        }
    });

    @Test
    public void asksForTheNextPageOnceWhenTheFooterComesIntoView() {
        scroll(1, 0, 0);     // only the footer: the first page is loading
        // With 31 rows the footer is at position 30. A last visible position of 10 asks for
        // nothing, 30 asks once, and staying at 30 does not ask again.
        scroll(31, 10, 0);
        scroll(31, 30, 0);
        scroll(31, 30, 0);
        // 61 rows means the list grew, so reaching position 60 asks a second time.
        scroll(61, 60, 0);   // the page came
        assertEquals("end end ", mEvents);
    }

    @Test
    public void hidesWhileScrollingDownAndShowsWhileScrollingUp() {
        // Three downward scrolls of 15 give a single hide, and two upward scrolls of 30 give a
        // single show.
        scroll(31, 5, 15);
        scroll(31, 6, 15);
        scroll(31, 7, 15);
        scroll(31, 6, -30);
        scroll(31, 5, -30);
        assertEquals("hide show ", mEvents);
    }

    /**
     * Sets the manager's state, then scrolls vertically by dy; dx is always 0.
     */
    private void scroll(int rows, int lastVisible, int dy) {
        mRows = rows;
        mLastVisible = lastVisible;
        mListener.onScrolled(null, 0, dy);
    }
}
