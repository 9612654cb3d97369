/*
 * Drives EndlessScrollListener by calling onScroll directly on a ListView that has one footer,
 * counting how often the callback asks for the next page. The calls trace a first page that is
 * still loading, thirty rows scrolled to their end, a second page arriving, and a reInit.
 */
package com.talmetec.teleyare.views;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private int mRequests;

    @Test
    public void asksForTheNextPageOnceAtTheEndOfTheList() {
        ListView listView = new ListView(RuntimeEnvironment.getApplication());
        listView.addFooterView(new View(RuntimeEnvironment.getApplication()));
        EndlessScrollListener listener = new EndlessScrollListener(() -> mRequests++);

        listener.onScroll(listView, 0, 1, 1);      // only the footer: the first page is loading
        listener.onScroll(listView, 0, 10, 31);    // 30 rows, end not in view
        assertEquals(0, mRequests);
        // 21 + 10 = 31 reaches the total of 31, so the end is in view; the next call, still at the
        // end with 22 + 9, must not ask again.
        listener.onScroll(listView, 21, 10, 31);
        listener.onScroll(listView, 22, 9, 31);
        assertEquals(1, mRequests);
        listener.onScroll(listView, 51, 10, 61);   // the page came
        assertEquals(2, mRequests);
        // After reInit, the same position at the end asks once more.
        listener.reInit();
        listener.onScroll(listView, 51, 10, 61);
        assertEquals(3, mRequests);
    }
}
