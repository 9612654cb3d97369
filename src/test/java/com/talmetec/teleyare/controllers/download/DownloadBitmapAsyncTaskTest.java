/*
 * Checks the two failure outcomes of the bitmap download task against the local server. Cancelling
 * right after execute must reach onDownloadCancel, and a response that does not decode as an image
 * must reach onDownloadError. Every callback appends a word to heard, and firstHeard waits for the
 * first entry, so a later callback cannot change the result.
 */
package com.talmetec.teleyare.controllers.download;

import android.graphics.Bitmap;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;

/**
 * Native graphics mode makes bitmap decoding real, so the PDF bytes actually fail to decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadBitmapAsyncTaskTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    private final List<String> heard = new ArrayList<>();
    private final DownloadBitmapAsyncTask.OnDownloadImagesTaskListener listener = new DownloadBitmapAsyncTask.OnDownloadImagesTaskListener() {
        @Override
        public void onDownloadError(String url, Exception e) {
            heard.add("error");
        }

        @Override
        public void onDownloadFinished(String url, Bitmap bitmap) {
            heard.add("finished");
        }

        @Override
        public void onDownloadCancel(String url) {
            heard.add("cancel");
        }
    };

    private String firstHeard() throws Exception {
        // Returns null while nothing has been heard, which keeps runUntil polling.
        return runUntil(() -> heard.isEmpty() ? null : heard.get(0));
    }

    @Test
    public void aCancelledDownloadTellsItsListener() throws Exception {
        DownloadBitmapAsyncTask task = new DownloadBitmapAsyncTask(G.BASE_URL + "files/img/avatar.png", listener);
        task.execute();
        // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
        // cancel callback is expected however far the download had got.
        task.cancel(true);
        assertEquals("cancel", firstHeard());
    }

    @Test
    public void bytesThatAreNoImageAreAnError() throws Exception {
        new DownloadBitmapAsyncTask(G.BASE_URL + "files/att/cv.pdf", listener).execute();
        assertEquals("error", firstHeard());
    }
}
