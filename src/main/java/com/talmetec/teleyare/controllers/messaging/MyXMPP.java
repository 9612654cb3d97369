/*
 * Holds one process-wide XMPP connection to a single domain and account, and opens and
 * authenticates it on a background thread. getInstance builds the object once and hands back that
 * same object afterwards, and connect builds the Smack connection on its first run. After that,
 * connect performs only the connect and login steps not yet done. Success and failure go only to
 * the log, so callers are not told the outcome.
 */
package com.talmetec.teleyare.controllers.messaging;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The app's one XMPP client (Smack): bound to a domain and an account by the first getInstance.
 */
public class MyXMPP {
    private static final String TAG = "MyXMPP";

    private static MyXMPP mInstance;

    private final String mDomain;
    private final String mUser;
    private final String mPassword;
    private XMPPTCPConnection mConnection;

    private MyXMPP(Context context, String domain, String user, String password) {
        // Smack needs its Android setup before any connection is made; the application context is
        // passed, and this class keeps no context of its own.
        AndroidSmackInitializer.initialize(context.getApplicationContext());
        mDomain = domain;
        mUser = user;
        mPassword = password;
    }

    public static synchronized MyXMPP getInstance(Context context, String domain, String user, String password) {
        if (mInstance == null) {
            mInstance = new MyXMPP(context, domain, user, password);
        }
        return mInstance;
    }

    /**
     * Connects to the domain and logs in, off the caller's thread. The caller names the calling site
     * in the log.
     */
    public void connect(final String caller) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The instance lock makes overlapping connect calls run one after another: a
                    // later call finds the connection built, connected and authenticated, and
                    // skips each step.
                    synchronized (MyXMPP.this) {
                        if (mConnection == null) {
                            mConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                                    .setXmppDomain(mDomain)
                                    .setHostAddressByNameOrIp(mDomain)
                                    .setUsernameAndPassword(mUser, mPassword)
                                    .build());
                        }
                        if (!mConnection.isConnected()) {
                            mConnection.connect();
                        }
                        if (!mConnection.isAuthenticated()) {
                            mConnection.login();
                        }
                    }
                    Log.d(TAG, caller + ": connected and logged in to " + mDomain);
                } catch (Exception e) {
                    // A failure in building, connecting or login ends here; nothing retries, and a
                    // later connect call resumes from the step that failed.
                    Log.e(TAG, caller + ": connection to " + mDomain + " failed", e);
                }
            }
        }).start();
    }
}
