/*
 * Checks the terms screen's result contract. A splash screen launches it for a result, and two
 * separate screens are built from that same launch intent. One screen is agreed and the other
 * disagreed; both must finish, and only the agreed one may report result code 567.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.widget.TextView;

import com.talmetec.teleyare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermActivityTest {

    @Test
    public void theSplashsTermsReturn567OnlyWhenAgreed() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        TermActivity.startActivityForResult(splash, 978);
        // The request code 978 is not checked anywhere; only the started intent is kept and reused
        // to build both screens.
        Intent toTerms = shadowOf(splash).getNextStartedActivityForResult().intent;
        TermActivity agreed = Robolectric.buildActivity(TermActivity.class, toTerms).setup().get();
        TermActivity disagreed = Robolectric.buildActivity(TermActivity.class, toTerms).setup().get();
        // The content is read on the agreed screen only, which is enough because both screens come
        // from the same intent.
        assertTrue(((TextView) agreed.findViewById(R.id.tvTermContent)).getText().length() > 0);

        agreed.findViewById(R.id.btnAgree).performClick();
        disagreed.findViewById(R.id.btndDisagree).performClick();

        assertEquals(567, shadowOf(agreed).getResultCode());
        assertTrue(agreed.isFinishing());
        // Disagreeing only has to give some code other than 567; the exact code is left open.
        assertNotEquals(567, shadowOf(disagreed).getResultCode());
        assertTrue(disagreed.isFinishing());
    }
}
