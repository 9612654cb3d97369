package com.talmetec.teleyare.activities;

import android.os.Looper;

import com.talmetec.teleyare.standin.StandInServer;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test on a free port, points G's server addresses at it and
 * restores them after.
 */
public class StandInServerRule extends ExternalResource {

    public StandInServer server;
    private String[] mSavedUrls;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0);
        mSavedUrls = new String[]{G.BASE_URL, G.BASE_URL_COMMON_API_v1, G.BASE_URL_MOBILE_API_v0, G.BASE_URL_MOBILE_API_v1, G.BASE_URL_MOBILE_API_v2};
        G.BASE_URL = server.getBaseUrl();
        G.BASE_URL_COMMON_API_v1 = G.BASE_URL + "common/api/v1/";
        G.BASE_URL_MOBILE_API_v0 = G.BASE_URL + "mobile/api/v0/";
        G.BASE_URL_MOBILE_API_v1 = G.BASE_URL + "mobile/api/v1/";
        G.BASE_URL_MOBILE_API_v2 = G.BASE_URL + "mobile/api/v2/";
    }

    @Override
    protected void after() {
        server.stop();
        G.BASE_URL = mSavedUrls[0];
        G.BASE_URL_COMMON_API_v1 = mSavedUrls[1];
        G.BASE_URL_MOBILE_API_v0 = mSavedUrls[2];
        G.BASE_URL_MOBILE_API_v1 = mSavedUrls[3];
        G.BASE_URL_MOBILE_API_v2 = mSavedUrls[4];
    }

    /**
     * Runs the main looper, where the replies' callbacks arrive, until the value is there (not
     * null, not false); fails after 10 s.
     */
    public static <T> T runUntil(Callable<T> value) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            Thread.sleep(25);
        }
        fail("nothing came in 10 s");
        return null;
    }
}
