/*
 * Runs the registration service's work directly and checks what it leaves behind: a
 * REGISTRATION_COMPLETE local broadcast, the stored registration id and the SENT_TOKEN_TO_SERVER
 * flag. With a network, the id is stored and the flag is set. With the active network removed,
 * completion is still broadcast, but the id stays empty and the flag false.
 */
package com.talmetec.teleyare.controllers.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the receiver registered before each test, once per completion broadcast.
     */
    private int completions;

    @Before
    public void countRegistrationCompleteBroadcasts() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions++;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    private void register() {
        // onHandleIntent is called on the test thread, so the registration work is done by the
        // time it returns.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        // The local broadcast is delivered through the main looper, so it must be idled before
        // completions is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesTheRegistrationIdAndBroadcastsCompletion() {
        register();

        assertEquals(1, completions);
        assertFalse(GcmSender.getRegistrationIdToPreference(context).isEmpty());
        // The default of false means that only a stored true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void broadcastsCompletionWhenRegistrationFails() {
        // With no active network, the registration attempt fails.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        register();

        assertEquals(1, completions);
        assertEquals("", GcmSender.getRegistrationIdToPreference(context));
        // The default of true means a missing key would fail here; only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
    }
}
