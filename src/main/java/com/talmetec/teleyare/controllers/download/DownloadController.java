package com.talmetec.teleyare.controllers.download;

import android.os.Environment;

import java.io.File;

/**
 * Runs at most one file download at a time and relays the task's callbacks to one external
 * listener. While a download is running, further startDownload calls are ignored, even with a
 * different link.
 */
public class DownloadController {
    private DownloadFileAsyncTask mDownloadAsync;
    private float mProgress;
    private DownloadListener mListener;

    /**
     * Saves into the public Downloads directory.
     */
    public void startDownload(String fileLink) {
        startDownload(fileLink, null);
    }

    /**
     * will download the file into this directory.
     *
     * @param localDownloadDirectory
     */
    public void startDownload(final String fileLink, File localDownloadDirectory) {
        // check link
        if (fileLink == null || fileLink.equals("")) {
            // A null or empty link does nothing and triggers no callback.
            return;
        }

        // download async
        if (mDownloadAsync == null) {
            //download the file into the download directory
            if (localDownloadDirectory == null || !localDownloadDirectory.isDirectory()) {
                // A null argument, or a path that is not an existing directory, falls back to the
                // shared public Downloads directory.
                localDownloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            // check if the directory is already exist
            if (!localDownloadDirectory.exists()) {
                // The mkdirs result is ignored. If creation fails, the task cannot open its output
                // file and the listener gets onDownloadError.
                localDownloadDirectory.mkdirs();
            }
            // setup the listener
            mDownloadAsync = new DownloadFileAsyncTask();
            mDownloadAsync.setOnDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadProgress(float progress) {
                    mProgress = progress;
                    // mDownloadAsync is null after stopDownloading(), so late progress from the
                    // cancelled task is dropped.
                    if (mDownloadAsync != null && mListener != null) {
                        mListener.onDownloadProgress(progress);
                    }
                }

                @Override
                public void onDownloadNotAvailableProgress(long downloadedLength) {
                    if (mDownloadAsync != null && mListener != null) {
                        mListener.onDownloadNotAvailableProgress(downloadedLength);
                    }
                }

                @Override
                public void onDownloadFinish(File downloadedFile, boolean isThisTheFileWasDownloadedEarlier) {
                    if (mDownloadAsync != null && mListener != null) {
                        // Cancelled first: the listener may stop the download, which clears mDownloadAsync.
                        mDownloadAsync.cancel(true); // no more progress listener
                        mListener.onDownloadFinish(downloadedFile, isThisTheFileWasDownloadedEarlier);
                    }
                    // Clearing the field lets the next startDownload begin a new download and
                    // makes isDownloading() false.
                    mDownloadAsync = null;
                    mProgress = 0;
                }

                @Override
                public void onDownloadError(Exception e) {
                    if (mDownloadAsync != null && mListener != null) {
                        // Cancelled first: the listener may stop the download, which clears mDownloadAsync.
                        mDownloadAsync.cancel(true); // no more progress listener
                        mListener.onDownloadError(e);
                    }
                    mDownloadAsync = null;
                    mProgress = 0;
                }
            });
            // start the download async task
            // in doInBackground():
            // LINK : urls[0]
            // localDownloadDirectory : urls[1]
            mDownloadAsync.execute(fileLink, localDownloadDirectory.getAbsolutePath());
        }
    }

    public boolean isDownloading() {
        return mDownloadAsync != null && !mDownloadAsync.isCancelled();
    }

    public void setOnDownloadListener(DownloadListener listener) {
        this.mListener = listener;
    }

    public void stopDownloading() {
        if (mDownloadAsync != null) {
            // Later callbacks from this task are not forwarded, because each one checks
            // mDownloadAsync. mProgress keeps its last value.
            mDownloadAsync.cancel(true);
            mDownloadAsync = null;
        }
    }

    public float getProgress() {
        // In 0..1 while the total size is known. Reset to 0 after finish or error.
        return mProgress;
    }

}
