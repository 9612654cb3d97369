/*
 * Puts the shared BitmapCacheController memory cache in front of the disk cache. get tries memory
 * first, then disk, and copies a disk hit into memory. put writes to disk, then fills memory with
 * whatever get returns for the key. putInDiskOnly and putInMemoryOnly each touch one level.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;

public class UltraBitmapDiskCacheController extends BitmapDiskCacheController {

    private static UltraBitmapDiskCacheController mInstance;
    protected BitmapCacheController mBitmapCacheController;

    public UltraBitmapDiskCacheController(String catchDirectory) {
        super(catchDirectory);
        mBitmapCacheController = BitmapCacheController.getInstance();
    }

    @Override
    public void put(String originalURL, Bitmap bitmap) {
        super.put(originalURL, bitmap);
        // get is this class's override, so memory receives an existing memory entry or the resized
        // disk copy, not the caller's bitmap.
        mBitmapCacheController.put(originalURL, get(originalURL));
    }

    public void putInDiskOnly(String originalURL, Bitmap bitmap) {
        super.put(originalURL, bitmap);
    }

    public void putInMemoryOnly(String originalURL, Bitmap bitmap) {
        mBitmapCacheController.put(originalURL, bitmap);
    }

    @Override
    public Bitmap get(String originalURL) {
        Bitmap bitmap = mBitmapCacheController.get(originalURL);
        if (bitmap == null) {
            bitmap = super.get(originalURL);
            if (bitmap != null)
                mBitmapCacheController.put(originalURL, bitmap);
        }
        return bitmap;

    }

    public static UltraBitmapDiskCacheController getInstance(String catchDirectory) {
        // The first call fixes the directory; later arguments are ignored.
        if (mInstance == null)
            mInstance = new UltraBitmapDiskCacheController(catchDirectory);
        return mInstance;
    }
}
