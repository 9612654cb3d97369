package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;

import java.io.File;

/**
 * -----------------------
 * STRATEGY:
 * 1- Max.Width/Height size of bitmap must be determined at first
 * 2- You can use get() method to get a cached bitmap; if it is not cached,
 * get() tries to put it in the cache.
 * 3- a good strategy for quick caching is : first you can use
 * put(originalURL) method to cache the url, then when you want to get it you will
 * get a little slow during first get() but, after it will get FAST ,because it will saved in cahce
 * <p/>
 * 4- if you call startTotalDiskCaching method for a directory it caches
 * its files on disk in a background thread, so future calls for these bitmaps
 * using this controller are faster.
 */

public class LocalBitmapDiskCacheController extends BitmapDiskCacheController {

    /**
     * Set once by startTotalDiskCachingOf and never cleared here.
     */
    protected Thread mDiskCacheThread;

    public LocalBitmapDiskCacheController(String catchDirectory) {
        super(catchDirectory);

    }

    /**
     * A miss still returns null. put() is tried so that a later get() may hit.
     */
    @Override
    public Bitmap get(String originalURL) {
        Bitmap bitmap = super.get(originalURL);
        if (bitmap == null) {
            this.put(originalURL, bitmap);
        }

        return bitmap;
    }

    @Override
    public void put(String originalURL, Bitmap bitmap) {
        // A null bitmap makes put() load the image itself through m_getSmallBitmapOf(originalURL)
        // before saving.
        if (bitmap != null)
            super.put(originalURL, m_getSmallBitmapOf(bitmap));
        else
            super.put(originalURL, m_getSmallBitmapOf(originalURL));
    }

    /**
     * Path-only form, used by the background caching thread for each file.
     */
    public void put(String originalURL) {
        put(originalURL, null);
    }

    public void refresh() {
        // listFiles() returns null for a missing or unreadable directory, and then nothing is
        // done.
        File[] cacheFiles = (new File(mCatchDirectory)).listFiles();
        if (cacheFiles != null)
            for (File cacheFile : cacheFiles) {
                // Each cache file name is mapped back through m_getOriginalURL and checked as a
                // local path.
                String originalURL = m_getOriginalURL(cacheFile.getName());
                File file = new File(originalURL);
                // drop cache entries whose original file no longer exists
                if (!file.exists())
                    cacheFile.delete();
            }
    }

    public void startTotalDiskCachingOf(final String rootDirectoryPath) {
        // Only the first call starts a thread. mDiskCacheThread is never reset, so every later
        // call returns at once.
        if (mDiskCacheThread == null) {
            mDiskCacheThread = new Thread() {
                @Override
                public void run() {
                    File file = new File(rootDirectoryPath);
                    if (file.exists() && file.isDirectory()) {
                        File[] files = (new File(rootDirectoryPath)).listFiles();
                        // null for a directory that cannot be read
                        if (files != null)
                            for (File f : files) {
                                if (f.isDirectory())
                                    startTotalDiskCachingOf(f.getPath());
                                else
                                    put(f.getPath());
                            }
                        // Eviction runs once after the whole pass, not once per file.
                        deleteOldCacheFiles_ifCacheIsFull();
                    }
                }
            };
            // Lowest priority so bulk caching yields to the UI thread.
            mDiskCacheThread.setPriority(Thread.MIN_PRIORITY);
            mDiskCacheThread.start();


        }
    }

    protected void m_wait_strategy() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
