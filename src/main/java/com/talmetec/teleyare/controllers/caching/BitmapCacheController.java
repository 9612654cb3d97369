/*
 * In-memory bitmap cache keyed by URL, backed by one static LruCache limited to one eighth of the
 * VM's maximum heap. Capacity and entry sizes are counted in kilobytes. getInstance lazily creates
 * the singleton controller. The LruCache is also static and lazily created, so it survives
 * recycle(). get treats a recycled bitmap as a miss.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class BitmapCacheController extends BaseCacheController {

    protected static final int LRU_CACHE_SIZE_IN_MEGA_BYTE = 80;//mb
    protected static BitmapCacheController mBitmapCacheController;
    /**
     * Static, so every instance shares one cache, including instances created after recycle().
     */
    private static LruCache<String, Bitmap> mLruCache;

    protected BitmapCacheController() {
        mLruCache = getLruCatch();
    }



    @Override
    public Bitmap get(String url) {
        Bitmap rt;
        if (url == null) {
            rt = null;
        } else {
            rt = getLruCatch().get(url);
            // A recycled bitmap is returned as null but stays in the cache until evicted or
            // cleared.
            if (rt == null || rt.isRecycled()) {
                if (rt != null && rt.isRecycled())//recycled
                {
                    Log.e("LRU", "recycled " + url);
                    rt = null;
                }
            }
        }
        return rt;

    }

    @Override
    public void put(String url, Bitmap bitmap) {
        // Null bitmaps are ignored. Putting under an existing URL replaces the entry and calls
        // entryRemoved for the old one.
        if (bitmap != null) {
            getLruCatch().put(url, bitmap);
            Log.d("LRU", "put to Lru : " + url);
        }

    }

    @Override
    public boolean isCached(String url) {
        // Goes through get, so a recycled entry counts as not cached.
        return get(url) != null;
    }

    @Override
    public void clearCache() {
        getLruCatch().evictAll();
        Log.w("LRU", "lru evictAll() ");
    }

    private LruCache<String, Bitmap> getLruCatch() {
        if (mLruCache == null) {
            // Example: a 256 MB maximum heap is 262,144 KB, giving a cache of 32,768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            mLruCache = new LruCache<String, Bitmap>(cacheSize) {

                // Returns whole kilobytes to match the capacity's unit. A bitmap under 1 KB counts
                // as 0.
                @Override
                protected int sizeOf(String key, Bitmap b) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return b.getByteCount() / 1024;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key,
                                            Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    Log.w("LRU", "evicted : " + key);
                }
            };
        }
        return mLruCache;
    }

    /**
     * Same one-eighth-of-heap calculation as the cache itself, returned in kilobytes.
     */
    protected int m_getDefaultLruCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        return cacheSize;
    }


    /**
     * Only drops the singleton reference. The static LruCache and its bitmaps stay, and the next
     * getInstance reuses them.
     */
    public static void recycle() {
        mBitmapCacheController = null;
    }

    public static BitmapCacheController getInstance() {
        if (mBitmapCacheController == null) {
            mBitmapCacheController = new BitmapCacheController();
        }
        return mBitmapCacheController;
    }
}
