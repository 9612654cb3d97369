/*
 * Callbacks a file download uses: progress as a fraction, or as a byte count when the total size
 * is unknown, then finish or error.
 */
package com.talmetec.teleyare.controllers.download;

import java.io.File;

public interface DownloadListener {
    public void onDownloadProgress(float progress); // value between 0.0f and 1.0f

    public void onDownloadNotAvailableProgress(long downloadedLength);

    public void onDownloadFinish(File downloadedFile, boolean isThisTheFileWasDownloadedEarlier);

    public void onDownloadError(Exception e);
}
