/*
 * Shows a single image full screen, optionally along with a web page. The image source depends on
 * the intent extras: a remote URI with a thumbnail goes through a disk cache downloader, and
 * otherwise the screen tries a passed Bitmap, then a compressed byte array, then a drawable
 * resource id. A separate WebView loads EXTRA_URL when that extra is non-empty. The static
 * startActivity overloads build the matching intents. The original-size cache is cleared and its
 * downloads cancelled in onStop.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.caching.BaseCacheController;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends AppCompatActivity {

    public static final String EXTRA_URI = "EXTRA_URI";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_URI_THUMBNAIL = "EXTRA_URI_THUMBNAIL";
    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
    public static final String EXTRA_BITMAP_ARRAY = "EXTRA_BITMAP_ARRAY";
    private static final String SHARED_ELEMENT_IMAGE_VIEW = "SHARED_ELEMENT_IMAGE_VIEW";    // shared element transition name
    /**
     * Kept private because only startActivity(activity, drawableResId) writes this extra.
     */
    private static final String EXTRA_RESOURCE_ID = "EXTRA_RESOURCE_ID";
    private CacheController mCacheController;
    private UltraBitmapDiskCacheDownloaderController mOriginalSizeCacheController;
    private ImageView imageView;
    private WebView webView;
    private View loadingView;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        mCacheController = CacheController.getInstance();
        // Full-size downloads go to their own cache directory, made by appending
        // "/OriginalSizeCache" to G.DIR_CACHE, so that onStop can clear them without touching the
        // shared memory cache.
        mOriginalSizeCacheController = new UltraBitmapDiskCacheDownloaderController(G.DIR_CACHE + "/OriginalSizeCache");
        mOriginalSizeCacheController.setMaxWidthHeightSize(1000);
        m_init_loadingView();
        // Both init calls need loadingView, so m_init_loadingView must run first. Either the image
        // path or the page-finished callback can hide the loading view.
        m_init_imageView(savedInstanceState);
        m_init_webView(loadingView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_URL, mUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen removes downloaded originals and stops any downloads still in
        // progress.
        mOriginalSizeCacheController.clearCache();
        mOriginalSizeCacheController.cancelAllDownload();
    }

    private void m_init_imageView(Bundle savedInstanceState) {
        imageView = (ImageView) findViewById(R.id.imageView);
        final Uri thumbnail = getIntent().getParcelableExtra(EXTRA_URI_THUMBNAIL);
        Uri url = getIntent().getParcelableExtra(EXTRA_URI);
        Bitmap bitmapPhoto = null;
        // The download path is taken only when both URIs are present; a thumbnail alone falls
        // through to the bitmap chain below. While a download is in progress, the thumbnail key's
        // entry in the memory cache is displayed. onFinish replaces it with the full bitmap, and
        // onError only hides the loading view.
        if (thumbnail != null && url != null) {
            mCacheController.clearCache();
            loadingView.setVisibility(View.VISIBLE);
            mOriginalSizeCacheController.get(url.toString(), new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
                @Override
                public void onError(Exception e) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onStartingDownload(String url) {
                    imageView.setImageBitmap(mCacheController.get(thumbnail.toString()));
                }

                @Override
                public void onDownloading(float downloadPercent) {
                }

                @Override
                public void onFinish(String key, Bitmap cachedBitmap, boolean isDownloaded) {
                    imageView.setImageBitmap(cachedBitmap);
                    loadingView.setVisibility(View.GONE);
                }
            });
        } else {
            // The EXTRA_BITMAP extra is read only on first creation. After a recreation, the chain
            // starts from the byte-array extra instead.
            if (savedInstanceState == null) {
                bitmapPhoto = getIntent().getParcelableExtra(EXTRA_BITMAP);
            }
            if (bitmapPhoto == null) {
                bitmapPhoto = BaseCacheController.convertArrayToBitmap(getIntent().getByteArrayExtra(EXTRA_BITMAP_ARRAY));
            }
            if (bitmapPhoto == null) {
                // -1 marks that no resource id was supplied. The early return skips setting the
                // transition name, which the resource path never uses.
                int resourceId = getIntent().getIntExtra(EXTRA_RESOURCE_ID, -1);
                if (resourceId != -1) {
                    imageView.setImageResource(resourceId);
                    loadingView.setVisibility(View.GONE);
                    return;
                }
            }
            if (bitmapPhoto != null) {
                imageView.setImageBitmap(bitmapPhoto);
                loadingView.setVisibility(View.GONE);
            } else {
                // With no image found, only the ImageView is hidden. The loading view stays
                // visible unless the WebView finishes a page and hides it.
                imageView.setVisibility(View.GONE);
            }
            // This must match the name that startActivity(activity, bitmap, imgSharedElement)
            // gives the source view, so the shared-element transition can pair the two views.
            ViewCompat.setTransitionName(imageView, SHARED_ELEMENT_IMAGE_VIEW);     // used with shared element
        }
    }

    private void m_init_loadingView() {
        loadingView = findViewById(R.id.loadingView);
    }

    private void m_init_webView(final View progressBar) {
        webView = (WebView) findViewById(R.id.webView);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        // A null or empty URL hides the WebView entirely.
        if (mUrl != null && !mUrl.equals("")) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The progress indicator is hidden only when a page finishes loading.
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(mUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // Overview mode and the wide viewport together make the page scale to fit the screen,
            // and the zoom settings allow pinch zoom.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the whole array and returns null when the array is null.
     */
    private Bitmap m_getBitmapFromByteArray(byte[] array) {
        if (array != null)
            return BitmapFactory.decodeByteArray(array, 0, array.length);
        else {
            return null;
        }
    }

    public static void startActivity(BaseActivity activity, Bitmap bitmap) {
        startActivity(activity, bitmap, null);
    }

    public static void startActivity(BaseActivity activity, int drawableResId) {
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.putExtra(EXTRA_RESOURCE_ID, drawableResId);
        activity.startActivity(intent);
    }

    /**
     * The thumbnail comes before the full-size URI in the argument order. Both must be non-null
     * for the download path to be taken.
     */
    public static void startActivity(BaseActivity activity, Uri uriThumbnail, Uri url) {
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.putExtra(EXTRA_URI, url);
        intent.putExtra(EXTRA_URI_THUMBNAIL, uriThumbnail);
        activity.startActivity(intent);
    }

    public static void startActivity(BaseActivity activity, Bitmap bitmap, ImageView imgSharedElement) {
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        // The bitmap is sent as a compressed byte array and is read back on the EXTRA_BITMAP_ARRAY
        // path.
        byte[] array = BaseCacheController.convertBitmapToArray(bitmap);
        intent.putExtra(EXTRA_BITMAP_ARRAY, array);
        List<android.support.v4.util.Pair<View, String>> pairList = new ArrayList<>();
        if (imgSharedElement != null)
            pairList.add(new android.support.v4.util.Pair<View, String>(imgSharedElement, SHARED_ELEMENT_IMAGE_VIEW));
        // Java does not allow creating arrays of a generic type, so a raw Pair array is created
        // and filled from the list. When no shared view is given, the array is empty and the
        // transition runs without any shared element.
        android.support.v4.util.Pair<View, String>[] sharedElements = new android.support.v4.util.Pair[pairList.size()];
        pairList.toArray(sharedElements);
        activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElements).toBundle());
    }
}
