/*
 * Base for disk-backed image caches. The constructor normalizes the cache directory path, creates
 * the directory and marks it with a .nomedia file. URLs are mapped to file names by hex-encoding
 * their UTF-8 bytes, which m_getOriginalURL can reverse. When the directory grows past the size
 * limit, files are deleted in order of last-modified time, oldest first, until a set amount has
 * been freed. Subclasses supply the File-based get and put.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public abstract class BaseDiskCacheController extends BaseCacheController {

    protected static final int MAX_DISK_CACHE_SIZE_IN_MEGA_BYTES = 100; // in mb
    protected static final float DELETE_CACHE_PERCENT = .30f;
    protected static final long IGNORE_CACHING_FILE_SIZE_IN_BYTES = 2000; //2kb
    protected String mCatchDirectory;

    public BaseDiskCacheController(String catchDirectory) {
        mCatchDirectory = m_getOrganizedCacheDirectoryOf(catchDirectory);
    }

    /**
     * Sums file lengths recursively through subdirectories. A folder that does not exist counts as
     * 0.
     */
    public static long getDirectorySize(File folder) {
        long length = 0;
        if (folder.exists()) {
            File[] files = folder.listFiles();
            int count = files.length;

            for (int i = 0; i < count; i++) {
                if (files[i].isDirectory()) {
                    length += getDirectorySize(files[i]);
                } else {
                    length += files[i].length();
                }
            }
        }
        return length;
    }

    public abstract Bitmap get(File cacheFile);

    public abstract void put(File cacheFile, Bitmap bitmap);

    /**
     * The byte total is cast to int, so the result is in bytes, not megabytes.
     */
    public int getCacheDirectorySize() {
        return (int) getDirectorySize(new File(mCatchDirectory));
    }

    public void deleteOldCacheFiles_ifCacheIsFull() {
        File cacheDirectory = new File(mCatchDirectory);
        if (cacheDirectory.exists()) {
            // Integer division truncates. Example: 100.9 MB counts as 100 and does not trigger
            // trimming, while 101 MB does and frees at least 30 MB (0.30 of 100).
            long dirSizeInMb = getDirectorySize(cacheDirectory) / 1024 / 1024;
            if ((int) dirSizeInMb > MAX_DISK_CACHE_SIZE_IN_MEGA_BYTES) {
                float deleteSize = DELETE_CACHE_PERCENT * MAX_DISK_CACHE_SIZE_IN_MEGA_BYTES;
                mm_delete_old_files_to_size_of(cacheDirectory, deleteSize);
            }
        }
    }

    /**
     * Collapses "//" pairs, ensures a trailing slash, creates missing directories and adds the
     * .nomedia marker. A null path is returned as null, with none of these steps.
     */
    private String m_getOrganizedCacheDirectoryOf(String cacheDirectory) {
        String directory;
        if (cacheDirectory != null) {
            directory = cacheDirectory.replaceAll("//", "/");
            if (!directory.endsWith("/")) {
                directory = directory + "/";
            }
            File f = new File(directory);
            if (!f.exists()) {
                f.mkdirs();
            }
            m_hideCachedDirectory(directory);
        } else {
            directory = cacheDirectory;
        }
        return directory;
    }

    /**
     * A .nomedia file tells Android's media scanner not to index the images in this directory.
     */
    protected void m_hideCachedDirectory(String cacheDirectory) {
        File noMediaFile = new File(cacheDirectory + File.separator + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected String m_getOriginalURL(String hashedURL) {

        String originalUrl = "";
        try {
            // Reverses m_getHashedURL. Malformed hex, such as an odd length or non-hex characters,
            // gives the empty string. Because the forward mapping normalizes slashes, this returns
            // the normalized URL.
            originalUrl = new String(Hex.decodeHex(hashedURL.toCharArray()), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return originalUrl;
    }

    protected String m_getHashedURL(String originalURL) {

        String normalizedUrl = originalURL.replaceAll("(?<!(http:|https:|ftp:))[//]+", "/");
        char[] hexString = null;
        try {
            // Each UTF-8 byte becomes two lowercase hex characters. For example, "ab" becomes
            // "6162", so a name is twice the URL's byte length.
            hexString = Hex.encodeHex(normalizedUrl.getBytes("utf-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new String(hexString);
    }


    protected void mm_delete_old_files_to_count_of(int count) {
        File dir = new File(mCatchDirectory);
        if (dir.exists()) {
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(dir.listFiles()));
            for (int i = 0; i <= count; i++) {
                // Each pass picks the file with the earliest last-modified time from the working
                // list, removes it from the list and deletes it.
                File oldestFile = Collections.min(files, new Comparator<File>() {

                    @Override
                    public int compare(File lhs, File rhs) {
                        return m_getCreatedDateOf(lhs).before(m_getCreatedDateOf(rhs)) ? -1 : 1;
                    }
                });
                files.remove(oldestFile);
                oldestFile.delete();
            }
        }
    }

    protected void mm_delete_old_files_to_size_of(File dir, float sizeInMb) {
        // The float target is truncated to whole megabytes before conversion. Example: 30 MB
        // becomes 31,457,280 bytes.
        long mustBeDeletedSizeInBytes = (int) sizeInMb * 1024 * 1024;
        long curDeletedSize = 0;

        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            ArrayList<File> filesList = new ArrayList<File>(Arrays.asList(files));
            while (filesList.size() > 0) {
                File oldestFile = Collections.min(filesList, new Comparator<File>() {

                    @Override
                    public int compare(File lhs, File rhs) {
                        return m_getCreatedDateOf(lhs).before(m_getCreatedDateOf(rhs)) ? -1 : 1;
                    }
                });

                curDeletedSize += oldestFile.length();
                filesList.remove(oldestFile);
                oldestFile.delete();

                // Stops once the freed bytes reach the target. Deletion also stops once the
                // directory's files are used up.
                if (curDeletedSize >= mustBeDeletedSizeInBytes)
                    return;
            }
        }
    }

    /**
     * Uses the last-modified time, so a file's age means the time since its last write.
     */
    protected Date m_getCreatedDateOf(final File file) {
        return new Date(file.lastModified());
    }
}
