/*
 * Fetches one image over a URL connection on the background thread, decodes it with BitmapFactory
 * and reports back on the UI thread. doInBackground hands mUrl to download_Image, which returns
 * the bitmap or null and parks any IOException in mException. onPostExecute then passes the bitmap
 * and/or the stored error to the listener, while a cancelled task reaches the listener only
 * through onCancelled. Undecodable data is turned into an IOException, so it ends in
 * onDownloadError rather than being dropped.
 */
package com.talmetec.teleyare.controllers.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads and decodes one image off the UI thread. The URL comes from the constructor, so
 * arguments passed to execute() are ignored. Results reach the listener from onPostExecute, and a
 * cancel from onCancelled, on the UI thread.
 */
public class DownloadBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
    //#################################### members #######################
    private static final String TAG = "DownloadBitmapAsyncTask";
    private final OnDownloadImagesTaskListener mListener;
    private final String mUrl;
    /**
     * Written on the background thread by download_Image and read later in onPostExecute; stays
     * null when the download and decode succeed.
     */
    private Exception mException;

    //#################################### C'tor #######################
    public DownloadBitmapAsyncTask(String url, @NonNull OnDownloadImagesTaskListener listener) {
        mListener = listener;
        mUrl = url;
    }

    //######################## override ########################
    @Override
    protected Bitmap doInBackground(String... params) {
        Log.i(TAG, "start download bitmap (async task) : " + mUrl);
        // The execute() arguments in params are never read; the URL always comes from the
        // constructor.
        return download_Image(mUrl);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        Log.d(TAG, "onPostExecute " + mUrl);
        if (isCancelled()) {
            Log.w(TAG, "cancel download bitmap (async task) : " + mUrl);
            mListener.onDownloadCancel(mUrl);
            return;
        }
        // Checked separately from mException: if decoding succeeded but closing a stream then
        // threw, bm is still returned and both onDownloadFinished and onDownloadError run.
        if (bitmap != null) {
            Log.d(TAG, "finish download bitmap (async task) : " + mUrl);
            mListener.onDownloadFinished(mUrl, bitmap);
        }
        if (mException != null) {
            Log.e(TAG, "***** error download bitmap (async task) : " + mUrl);
            mListener.onDownloadError(mUrl, mException);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // After a cancel the framework runs this instead of onPostExecute.
        Log.w(TAG, "cancel download bitmap (async task) : " + mUrl);
        mListener.onDownloadCancel(mUrl);
    }

    //################################### private helper methods ###################################
    private Bitmap download_Image(String imageUrl) {
        URL aURL;
        URLConnection conn;
        InputStream is;
        BufferedInputStream bis;
        Bitmap bm = null;
        try {
            aURL = new URL(imageUrl);
            conn = aURL.openConnection();
            // The only cancellation check. A cancel after this point still lets the connection,
            // read and decode run to completion.
            if (isCancelled()) {
                Log.e(TAG, "cancel download bitmap (async task **** download_Image) : " + mUrl);
                return null;
            }
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);
            // decodeStream returns null when the bytes cannot be decoded as an image.
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
            // A null result is raised as an IOException so that the catch below records it in
            // mException.
            if (bm == null)
                throw new IOException("not an image: " + mUrl);
        } catch (IOException e) {
            Log.e(TAG, "Error getting the image from server : " + e.getMessage());
            if (mListener != null) {
                mException = e;
                // notify in onPostExecute
            }
        }
        // Null after an early cancel or any IOException, including a malformed URL.
        return bm;
    }

    //########################################### interfaces ########################################
    public interface OnDownloadImagesTaskListener {
        void onDownloadError(String url, Exception e);

        void onDownloadFinished(String url, Bitmap bitmap);

        void onDownloadCancel(String url);
    }
}
