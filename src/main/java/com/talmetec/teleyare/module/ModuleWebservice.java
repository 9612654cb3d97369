package com.talmetec.teleyare.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talmetec.teleyare.activities.G;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's HTTP client. Configure it with the builder methods and call request(): the request
 * runs on a thread of its own and exactly one callback runs on the main thread. With no
 * setMethod the arguments are POSTed form-encoded; setMethod(METHOD_GET) sends a GET with them in
 * the query string. An instance may be configured again and requested again, also from its callback.
 */
public class ModuleWebservice implements Cloneable {

    public static final int METHOD_GET = 6574;

    private String mUrl;
    private List<NameValuePair> mArguments = new ArrayList<>();
    private ModuleWebserviceListener mListener;
    private String mCacheDir;
    private boolean mEnableCache;
    private long mCacheExpireTimeInMinutes;
    private int mConnectionTimeout = 30;
    private int mSocketTimeout = 30 * 1000;
    private int mMethod;
    private boolean mDeleteCache;
    private long mSleepBeforeRequest;

    public interface ModuleWebserviceListener {
        /** data is never null; fromCache tells that it is a stored reply and no request was made. */
        void onDataReceive(String data, boolean fromCache);

        /** e always has a message. */
        void onFail(Exception e);
    }

    /** The replies are delivered on the main looper, so the context is not kept. */
    public ModuleWebservice(Context context) {
    }

    public ModuleWebservice url(String url) {
        mUrl = url;
        return this;
    }

    public ModuleWebservice inputArguments(ArrayList<NameValuePair> arguments) {
        mArguments = arguments;
        return this;
    }

    public ModuleWebservice setOnModuleWebserviceListener(ModuleWebserviceListener listener) {
        mListener = listener;
        return this;
    }

    /** The cache folder; G.DIR_CACHE when none is set. */
    public ModuleWebservice cacheDir(String cacheDir) {
        mCacheDir = cacheDir;
        return this;
    }

    public ModuleWebservice enableCache(boolean enableCache) {
        mEnableCache = enableCache;
        return this;
    }

    public ModuleWebservice cacheExpireTimeInMinutes(long minutes) {
        mCacheExpireTimeInMinutes = minutes;
        return this;
    }

    /** Callers give seconds (30); values from 1000 up are taken as milliseconds. */
    public ModuleWebservice connectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
        return this;
    }

    /** Callers give milliseconds (30 * 1000); values under 1000 are taken as seconds. */
    public ModuleWebservice socketTimeout(int timeout) {
        mSocketTimeout = timeout;
        return this;
    }

    public ModuleWebservice setMethod(int method) {
        mMethod = method;
        return this;
    }

    /** true drops the cached reply before the request, so the reply is fresh and refills it. */
    public ModuleWebservice setDeleteCache(boolean deleteCache) {
        mDeleteCache = deleteCache;
        return this;
    }

    public ModuleWebservice setSleepBeforeRequest(long millis) {
        mSleepBeforeRequest = millis;
        return this;
    }

    public void request() {
        final ModuleWebservice job;
        try {
            // a snapshot, so that the callback may reconfigure and request this instance again
            job = (ModuleWebservice) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.m_run();
            }
        }).start();
    }

    private void m_run() {
        String data = null;
        boolean fromCache = false;
        Exception error = null;
        try {
            File cacheFile = mEnableCache ? m_getCacheFile() : null;
            if (cacheFile != null && mDeleteCache) {
                cacheFile.delete();
            }
            if (cacheFile != null && cacheFile.exists()
                    && System.currentTimeMillis() - cacheFile.lastModified() < mCacheExpireTimeInMinutes * 60 * 1000) {
                data = FileUtils.readFileToString(cacheFile, "UTF-8");
                fromCache = true;
            } else {
                Thread.sleep(mSleepBeforeRequest);
                data = m_fetch();
                if (cacheFile != null) {
                    File part = new File(cacheFile.getPath() + ".part");
                    FileUtils.writeStringToFile(part, data, "UTF-8");
                    FileUtils.deleteQuietly(cacheFile);
                    part.renameTo(cacheFile);
                }
            }
        } catch (Exception e) {
            error = e.getMessage() != null ? e : new IOException(e.toString(), e);
        }
        m_deliver(data, fromCache, error);
    }

    private void m_deliver(final String data, final boolean fromCache, final Exception error) {
        final ModuleWebserviceListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFail(error);
                } else {
                    listener.onDataReceive(data, fromCache);
                }
            }
        });
    }

    private File m_getCacheFile() throws UnsupportedEncodingException {
        String dir = mCacheDir != null ? mCacheDir : G.DIR_CACHE;
        return new File(dir, DigestUtils.md5Hex(mMethod + " " + mUrl + "?" + m_getEncodedArguments()));
    }

    private String m_getEncodedArguments() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        if (mArguments != null) {
            for (NameValuePair pair : mArguments) {
                if (result.length() > 0) {
                    result.append('&');
                }
                String value = pair.getValue() != null ? pair.getValue() : "";
                result.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return result.toString();
    }

    private String m_fetch() throws IOException {
        String arguments = m_getEncodedArguments();
        boolean get = mMethod == METHOD_GET;
        String url = mUrl;
        if (get && arguments.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + arguments;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(m_toMillis(mConnectionTimeout));
            connection.setReadTimeout(m_toMillis(mSocketTimeout));
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(arguments.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            long serverTime = connection.getHeaderFieldDate("Date", 0);
            if (serverTime > 0) {
                G.serverTimeInMilliSecond = serverTime;
            }
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + mUrl);
            }
            return IOUtils.toString(connection.getInputStream(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static int m_toMillis(int timeout) {
        return timeout < 1000 ? timeout * 1000 : timeout;
    }
}
