/*
 * Keeps bitmaps on disk under mCatchDirectory, each in a file named by the hashed key. put writes
 * a file only when isCached reports no usable file; the bitmap is passed through
 * m_getSmallBitmapOf and written as JPEG at quality 80. get reads the same file back through
 * getResizedBitmap, bounded by mMaxWidthHeightSize. The File overloads forward the absolute path,
 * so a file and its path string share one entry.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *------------------------
 * STRATEGY: (manual cach only)
 * 1- Max.Width/Height size of bitmap must be determined at first
 * 2- You can use get()/put() method to get/save a cached bitmap
 * 3- You can also use get(file)/put(file,bitmap) to working with a cached bitmap by
 *     its location path file
 */
public class BitmapDiskCacheController extends BaseDiskCacheController {

    /**
     * Memo for getCacheDirectorySize; zero means not yet measured.
     */
    protected int mDiskCacheSize;

    public BitmapDiskCacheController(String catchDirectory) {
        super(catchDirectory);

    }

    @Override
    public Bitmap get(String originalURL) {
        // A null or empty key returns null without touching the disk.
        return (originalURL != null && !originalURL.equals(""))? m_getSmallBitmapOf(originalURL) : null;
    }

    @Override
    public void put(String originalURL , Bitmap bitmap) {
        // An existing file above the size threshold counts as a hit, so a second put for the same
        // key keeps the first image.
        if(!isCached(originalURL)) {
            Log.i("LRU" , "put in disk : " + originalURL);
            m_compress_and_save_bitmap_of(originalURL , bitmap);
        }
    }


    @Override
    public Bitmap get(File file) {
        return get(file.getAbsolutePath());
    }

    @Override
    public void put(File file , Bitmap bitmap) {
        put(file.getAbsolutePath() , bitmap);
    }

    @Override
    public int getCacheDirectorySize() {
        // A result of zero leaves the field at zero, so the next call measures the directory
        // again.
        if(mDiskCacheSize == 0)
            mDiskCacheSize = super.getCacheDirectorySize();
        return mDiskCacheSize;
    }

    @Override
    public boolean isCached(String url) {
        File file = new File(mCatchDirectory + m_getHashedURL(url));
        // Files at or below IGNORE_CACHING_FILE_SIZE_IN_BYTES count as absent, so put rewrites
        // them.
        return file.exists() && file.length() > IGNORE_CACHING_FILE_SIZE_IN_BYTES;
    }

    @Override
    public void clearCache() {
        // Calls deleteOldCacheFiles_ifCacheIsFull; this method deletes no file itself.
        deleteOldCacheFiles_ifCacheIsFull();
    }



    protected void m_compress_and_save_bitmap_of(String originalURL , Bitmap bitmap) {
        if (bitmap != null) {
            try {
                String pathFile = mCatchDirectory + m_getHashedURL(originalURL);
                File file = new File(pathFile);
                // The old file is removed first so that createNewFile can return true; if it
                // returns false, nothing is written.
                if (file.exists())
                    file.delete();
                if (file.createNewFile()) {
                    FileOutputStream outputStream = new FileOutputStream(new File(pathFile));
                    // The bitmap is reduced again here, so callers may pass a full-size image.
                    m_getSmallBitmapOf(bitmap).compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.close();
                }

            } catch (FileNotFoundException e) {
                // Each failure is printed and swallowed, so put returns normally even when nothing
                // was saved.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected Bitmap m_getSmallBitmapOf(Bitmap bitmap) {
        return getResizedBitmap(bitmap, mMaxWidthHeightSize);
    }

    protected Bitmap m_getSmallBitmapOf(String originalURL) {
        return getResizedBitmap(mCatchDirectory + m_getHashedURL(originalURL), mMaxWidthHeightSize);
    }

}
