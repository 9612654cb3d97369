/*
 * Binds the same ImageView twice in a row to one image address on the local server, as a recycled
 * list row would be bound, and checks that the listener still receives a bitmap. The second
 * request cancels the first, so the test passes only if the surviving request still delivers the
 * image.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class UltraBitmapDiskCacheDownloaderControllerTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    /**
     * Written by onFinish and polled by runUntil until it is non-null.
     */
    private Bitmap mShown;

    @Test
    public void aViewBoundAgainToTheSameUrlGetsItsImage() throws Exception {
        UltraBitmapDiskCacheDownloaderController cache = new UltraBitmapDiskCacheDownloaderController(G.DIR_CACHE);
        ImageView view = new ImageView(getApplication());
        String url = G.BASE_URL + "files/img/category.png";
        // Only onFinish matters to this test; the start, progress and error callbacks do nothing.
        UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener listener =
                new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
                    @Override
                    public void onStartingDownload(String originalURL) {
                    }

                    @Override
                    public void onDownloading(float progress) {
                    }

                    @Override
                    public void onFinish(String originalURL, Bitmap downloadedBitmap, boolean isDownloaded) {
                        mShown = downloadedBitmap;
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                };

        // as a list row is bound, then bound again to the same item: the first download is cancelled
        cache.get(view, url, listener);
        cache.get(view, url, listener);

        // runUntil keeps polling while mShown is null and returns the first bitmap delivered.
        assertNotNull(runUntil(() -> mShown));
    }
}
