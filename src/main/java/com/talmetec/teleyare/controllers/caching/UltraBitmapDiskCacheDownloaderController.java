/*
 * Adds network downloads to the two-level cache. On a miss, get(view, url, listener) starts at
 * most one DownloadBitmapAsyncTask per URL, tracked in mDownloadUrlTasks, and adds the listener to
 * that task. When the download finishes, the bitmap is written to disk and read back resized. The
 * copy is also placed in memory, and each waiting listener receives onFinish with isDownloaded
 * true before the entry is removed. A TagModel on each view lets a reused view detach its listener
 * from its old URL, and a task is canceled once its last listener leaves.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.talmetec.teleyare.controllers.download.DownloadBitmapAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * this controller has its own cahce Directory and use a mem-cahce controller as well,
 * and downloads bitmaps that are not cached yet.
 */
public class UltraBitmapDiskCacheDownloaderController extends UltraBitmapDiskCacheController {

    public static final String TAG = "UBCacheController";
    private static UltraBitmapDiskCacheDownloaderController mInstance;
    /**
     * One entry per URL, from the start of a download until the finish, error or cancel callback,
     * or cancelAllDownload.
     */
    private HashMap<String, TaskModel> mDownloadUrlTasks;

    public UltraBitmapDiskCacheDownloaderController(String catchDirectory) {
        super(catchDirectory);
        mBitmapCacheController = BitmapCacheController.getInstance();
        mDownloadUrlTasks = new HashMap<String, TaskModel>();
    }

    @Override
    public void clearCache() {
        // Clears only memory; clearDiskCache reaches the disk level.
        mBitmapCacheController.clearCache();
    }

    public void clearDiskCache() {
        super.clearCache();
    }

    //-- get cached bitmap -----------------------------------------------------------------------------------------------------------
    public Bitmap get(String originalURL, final UltraBitmapDiskCacheURLControllerListener listener) {
        // With no view, no tag is read or set and no earlier download is detached.
        return get(null, originalURL, listener);
    }

    /**
     * this method is aware of view recycling: a previous download bound to the view is canceled.
     * one download task per url is shared by all listeners.
     */
    public Bitmap get(View view, String originalURL, final UltraBitmapDiskCacheURLControllerListener listener) {
        if (view != null) {
            view.clearAnimation();
            if (view.getTag() != null && view.getTag() instanceof TagModel) {
                TagModel prevTag = (TagModel) view.getTag();
                // Detaches only this view's listener; the old download keeps running while other
                // listeners still wait on it.
                cancelDownload(prevTag.url, prevTag.listener);
                view.setTag(null);
            }
        }
        // Memory first, then disk, through UltraBitmapDiskCacheController.get.
        Bitmap bitmap = super.get(originalURL);

        // With a null listener, a miss returns null and starts no download.
        if (bitmap == null && listener != null) {
            listener.onStartingDownload(originalURL);

            // onStartingDownload has already run, so a null or empty URL still shows the caller's
            // default image.
            if (originalURL == null || originalURL.equals(""))
                return null;

            TaskModel task = mDownloadUrlTasks.get(originalURL);
            // A running task is shared. An absent or canceled task is replaced, and the new entry
            // overwrites the old one in the map.
            if (!m_isInDownloadingUrlOf(task)) {
                DownloadBitmapAsyncTask.OnDownloadImagesTaskListener onDownloadImagesTaskListener = new DownloadBitmapAsyncTask.OnDownloadImagesTaskListener() {
                    @Override
                    public void onDownloadFinished(String originalURL, Bitmap bitmap) {
                        Log.w(TAG, "download finished : " + originalURL);
                        // Listeners receive the bitmap read back from the caches, not the
                        // downloaded one, which is recycled just below.
                        putInDiskOnly(originalURL, bitmap);
                        Bitmap cachedBitmap = UltraBitmapDiskCacheDownloaderController.super.get(originalURL);
                        mBitmapCacheController.put(originalURL, cachedBitmap);
                        bitmap.recycle();

                        // Each listener added while the download ran is notified in turn, then the
                        // entry is dropped.
                        ArrayList<UltraBitmapDiskCacheURLControllerListener> listeners = mDownloadUrlTasks.get(originalURL).listeners;
                        for (UltraBitmapDiskCacheURLControllerListener listener : listeners)
                            listener.onFinish(originalURL, cachedBitmap, true);

                        mDownloadUrlTasks.remove(originalURL);
                    }

                    @Override
                    public void onDownloadError(String originalURL, Exception error) {
                        Log.e(TAG, "************ download error : " + originalURL);
                        // On error, listeners are dropped and receive no callback from this path.
                        if (mDownloadUrlTasks.get(originalURL) != null)
                            mDownloadUrlTasks.get(originalURL).listeners.clear();
                        mDownloadUrlTasks.remove(originalURL);
                    }


                    @Override
                    public void onDownloadCancel(String originalURL) {
                        Log.w(TAG, "************ download canceled from async : " + originalURL);
                        // A newer task for this URL (its view was bound to it again) keeps its entry.
                        if (m_isInDownloadingUrlOf(mDownloadUrlTasks.get(originalURL)))
                            return;
                        if (mDownloadUrlTasks.get(originalURL) != null)
                            mDownloadUrlTasks.get(originalURL).listeners.clear();
                        mDownloadUrlTasks.remove(originalURL);
                    }

                };

                DownloadBitmapAsyncTask downloadTask = new DownloadBitmapAsyncTask(originalURL, onDownloadImagesTaskListener);
                task = new TaskModel(originalURL, downloadTask);
                // Registered before execute, so the callbacks can look the task up by URL.
                mDownloadUrlTasks.put(originalURL, task);
                downloadTask.execute();

                Log.i(TAG, "start download    : " + originalURL);
            }

            // Added whether the task is new or reused, so several views on one URL share one
            // download.
            task.listeners.add(listener);

            if (view != null) {
                // Read back by the next get on this view to detach this listener.
                TagModel tag = new TagModel(originalURL, listener);
                view.setTag(tag);
            }
        }

        // On a hit, onFinish runs synchronously with isDownloaded false, and onStartingDownload is
        // not called.
        if (listener != null && bitmap != null)
            listener.onFinish(originalURL, bitmap, false);

        return bitmap;
    }

    /**
     * Cancels whatever the listener count; clearing the list first means no listener is notified.
     */
    public void cancelDownload(String originalURL) {
        TaskModel task = mDownloadUrlTasks.get(originalURL);
        if (task != null) {
            task.listeners.clear();
            if (task.task != null)
                task.task.cancel(true);
        }
    }

    public void cancelDownload(String originalURL, final UltraBitmapDiskCacheURLControllerListener listener) {
        TaskModel task = mDownloadUrlTasks.get(originalURL);
        if (task != null) {
            for (UltraBitmapDiskCacheURLControllerListener l : task.listeners) {
                // The loop breaks right after removing, so iteration never continues over the
                // changed list.
                if (l.equals(listener)) {
                    task.listeners.remove(l);
                    Log.w(TAG, "download listener removed : " + originalURL);
                    break;
                }
            }

            // The map entry stays until onDownloadCancel. m_isInDownloadingUrlOf treats the
            // canceled task as idle, so a new get starts a fresh download.
            if (task.listeners.size() == 0) {
                task.task.cancel(true);
                Log.e(TAG, "download full canceled : " + originalURL);
            }
        }
    }

    public void cancelAllDownload() {
        Log.e(TAG, "CANCEL ALL DOWNLOAD");
        // Every task is canceled first, then the map is cleared, so later cancel callbacks find no
        // entry.
        Set<String> set = mDownloadUrlTasks.keySet();
        for (String url : set) {
            TaskModel task = mDownloadUrlTasks.get(url);
            if (task != null && task.task != null)
                task.task.cancel(true);
        }
        mDownloadUrlTasks.clear();
    }

    public static UltraBitmapDiskCacheDownloaderController getInstance(String catchDirectory) {
        if (mInstance == null)
            mInstance = new UltraBitmapDiskCacheDownloaderController(catchDirectory);
        return mInstance;
    }

    private boolean m_isInDownloadingUrlOf(TaskModel task) {
        return (task != null && task.task != null && !task.task.isCancelled());
    }

    private int m_getListenerCountOf(String originalURL) {
        return mDownloadUrlTasks.get(originalURL).listeners.size();
    }

    /**
     * Holds one download and the listeners waiting on it.
     */
    private static class TaskModel {
        public String url;
        public DownloadBitmapAsyncTask task;
        public ArrayList<UltraBitmapDiskCacheURLControllerListener> listeners;

        public TaskModel(String url, DownloadBitmapAsyncTask task) {
            this.url = url;
            this.task = task;
            this.listeners = new ArrayList<UltraBitmapDiskCacheURLControllerListener>();
        }
    }

    /**
     * Stored as a view tag to record which URL and listener the view last asked for.
     */
    private static class TagModel {
        public String url;
        public UltraBitmapDiskCacheURLControllerListener listener;

        public TagModel(String url, UltraBitmapDiskCacheURLControllerListener listener) {
            this.url = url;
            this.listener = listener;
        }
    }

    public interface UltraBitmapDiskCacheURLControllerListener {
        void onStartingDownload(String originalURL);

        void onDownloading(float progress);

        /**
         * isDownloaded is true when the bitmap just came from the network, false for a cache hit.
         */
        void onFinish(String originalURL, Bitmap downloadedBitmap, boolean isDownloaded);

        void onError(Exception e);
    }

}
