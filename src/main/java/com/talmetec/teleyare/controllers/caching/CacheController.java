/*
 * Binds cached or downloaded images to ImageViews, with stored bitmaps bounded to 200 pixels. Both
 * downloadAndSetBitmap overloads lead into one private method. That method passes the view to the
 * inherited get(View, ...), so a reused view drops its earlier download. The listener shows the
 * default image on a cache miss. When the bitmap arrives, it is swapped in with an animation if it
 * was just downloaded, or set at once if it came from a cache. get(File) uses the memory cache,
 * keyed by absolute path, in front of decoding the file.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.SwitchAnimationAdapter;

import java.io.File;

public class CacheController extends UltraBitmapDiskCacheDownloaderController {

    /**
     * Passed to setMaxWidthHeightSize in the constructor, so both disk reads and writes are
     * bounded by 200.
     */
    private static final int MAX_HEIGHT_WIDTH_BITMAP_SIZE = 200;
    private static CacheController mInstance;

    public CacheController(String catchDirectory) {
        super(catchDirectory);
        setMaxWidthHeightSize(MAX_HEIGHT_WIDTH_BITMAP_SIZE);
    }

    public static CacheController getInstance() {
        // Created on first use with G.DIR_CACHE; later calls return the same instance.
        if (mInstance == null)
            mInstance = new CacheController(G.DIR_CACHE);
        return mInstance;
    }

    public void downloadAndSetBitmap(ImageView imageView, String originalURL, int defaultImageId) {
        m_downloadAndSetBitmap(imageView, originalURL, defaultImageId);
    }

    public void downloadAndSetBitmap(ImageView imageView, String originalURL, Bitmap defaultImage) {
        m_downloadAndSetBitmap(imageView, originalURL, defaultImage);
    }

    /**
     * defaultImage is an Object so that both overloads share one path; only a Bitmap or an Integer
     * resource id changes the view.
     */
    private void m_downloadAndSetBitmap(final ImageView imageView, String originalURL, final Object defaultImage) {
        super.get(imageView, originalURL, new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
            @Override
            public void onStartingDownload(String originalURL) {
                // The parent calls this only on a cache miss, including a null or empty URL, so
                // the default image shows while waiting.
                if (defaultImage instanceof Bitmap)
                    imageView.setImageBitmap((Bitmap) defaultImage);
                else if (defaultImage instanceof Integer)
                    imageView.setImageResource((int) defaultImage);
            }

            @Override
            public void onDownloading(float progress) {

            }

            @Override
            public void onFinish(String downloadedFilePath, final Bitmap cachedBitmap, boolean isDownloaded) {
                // isDownloaded is true only from the download callback; a 200 ms switch animation
                // then sets the bitmap in onSwitch.
                if (isDownloaded) {
                    SwitchAnimationAdapter animationAdapter =
                            new SwitchAnimationAdapter(imageView, 200, new OnSwitchAnimationListener() {
                                @Override
                                public void onSwitch(View v) {
                                    imageView.setImageBitmap(cachedBitmap);
                                }
                            });
                    animationAdapter.start();
                } else
                    imageView.setImageBitmap(cachedBitmap);
            }

            @Override
            public void onError(Exception e) {
            }

        });
    }

    /**
     * Returns the bitmap from the memory cache, or decodes the file and caches it if it exists.
     */
    @Override
    public Bitmap get(File file) {
        // Keys are absolute file paths, which share the memory cache with URL keys.
        Bitmap bitmap = mBitmapCacheController.get(file.getAbsolutePath());
        if (bitmap == null && new File(file.getAbsolutePath()).exists()) {
            // Decoded at full size with no bound, unlike the disk path.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            mBitmapCacheController.put(file.getAbsolutePath(), bitmap);
        }
        return bitmap;
    }

}
