package com.talmetec.teleyare.controllers.download;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads urls[0] into directory urls[1]. The result is null on success, or else an Exception
 * saying how the download ended, including the two marker exceptions below. Progress is published
 * as a Float fraction or a Long byte count.
 */
public class DownloadFileAsyncTask extends AsyncTask<String, Object, Exception> {
    /**
     * 20 seconds, applied to connecting only. No read timeout is set.
     */
    private static final int TIME_OUT_IN_MILLIS = 1000 * 20;
    private static final int BUFFER_SIZE_IN_BYTES = 1024 * 4;
    private DownloadListener mListener;
    private File mFile;

    @Override
    protected Exception doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            String destinationDirectoryLocation = urls[1];

            // create file and directory
            String fileName = urls[0].substring(urls[0].lastIndexOf('/') + 1, urls[0].length());

            // fileName is the text after the last '/'. For example, a path ending in /x/a.pdf
            // gives a.pdf.
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIME_OUT_IN_MILLIS);
            // This connection is used only for the content length. The body is fetched through a
            // second request by url.openStream().
            connection.connect();
            // this will be used in order to check if the file is already exist
            int lengthOfFile = connection.getContentLength();

            // -------------- check if the file is already exist
            // this is the child file location that we want to download
            mFile = new File(destinationDirectoryLocation + File.separator + fileName);
            // check if the file is already exist
            // check by name and size
            if (m_isThisTheFileWasDownloadedEarlier(mFile, lengthOfFile)) {
                // file already exist
                return new AlreadyDownloadedException();
            }
            // -------------- download the file
            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(url.openStream());
            // Output stream to write file
            OutputStream output = new FileOutputStream(mFile);
            // lengthOfFile is -1 when the server sends no length. In that case the raw byte count
            // is published instead of a fraction.
            byte data[] = new byte[BUFFER_SIZE_IN_BYTES];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {

                // check if cancel download
                if (isCancelled()) {
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                    // The check runs before writing, so the last chunk read is dropped. The
                    // partial file is left on disk.
                    return new CancelDownloadException();
                }

                total += count;
                // publishing the progress....
                if (lengthOfFile != -1) {
                    // The division is done in double so it is not integer division. For example,
                    // 4096 of 16384 bytes gives 0.25f.
                    float progress = (float) ((double) total / lengthOfFile);
                    publishProgress(progress);
                } else {
                    // not available size
                    publishProgress(total);
                }
                // writing data to file
                output.write(data, 0, count);
                output.flush();
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (FileNotFoundException e) {
            // Both catches return the exception instead of throwing it. onPostExecute then reports
            // it through onDownloadError.
            return e;
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        if (mListener == null) {
            return;
        }
        // A Float comes from known-length progress. Anything else is taken to be the Long byte
        // count.
        if (progress[0] instanceof Float) {
            mListener.onDownloadProgress((Float) progress[0]);
        } else {
            mListener.onDownloadNotAvailableProgress((Long) progress[0]);
        }
    }

    /**
     * null means a finished new download, and AlreadyDownloadedException means finished with the
     * flag true. A cancel gives no callback, and any other exception is an error.
     */
    @Override
    protected void onPostExecute(Exception exception) {
        if (mListener == null) {
            return;
        }
        if (exception == null) {
            // FINISH DOWNLOAD FILES and not canceled
            mListener.onDownloadFinish(mFile, false);
        } else if (exception instanceof AlreadyDownloadedException) {
            mListener.onDownloadFinish(mFile, true); // the file was already exist
        } else if (exception instanceof CancelDownloadException) {
            // canceled, nothing to report
        } else {
            mListener.onDownloadError(exception);
        }
    }

    public void setOnDownloadListener(DownloadListener listener) {
        this.mListener = listener;
    }

    //############################### helper methods ################################################
    private boolean m_isThisTheFileWasDownloadedEarlier(File dest, int lengthOfLinkFile) {
        if (dest.exists()) {
            long lengthOfDestFile = dest.length();
            // Matching is by name and byte size only. An unknown length of -1 never matches, since
            // length() is at least 0.
            if (lengthOfDestFile == lengthOfLinkFile) {
                return true;
            }
        }
        return false;
    }

    //############################### Exceptions ################################################
    class CancelDownloadException extends Exception {
        @Override
        public String getMessage() {
            return "Download canceled";
        }
    }

    class AlreadyDownloadedException extends Exception {
        @Override
        public String getMessage() {
            return "Already downloaded";
        }
    }
}
