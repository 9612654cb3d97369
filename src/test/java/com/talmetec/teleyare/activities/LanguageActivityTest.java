/*
 * Covers both ways of reaching LanguageActivity. From the splash, picking a bundled language
 * returns the caller's request code and switches the texts. From settings, the "more" screen
 * downloads a language from the server, which is then applied and reported back with a
 * changed-language extra. Each test starts from installApp, so it begins with the same three
 * bundled languages and "fa" chosen.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.LanguageModel;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();
    private Social social;

    @Before
    public void install() {
        social = Social.getInstance(RuntimeEnvironment.getApplication());
        social.installApp(); // fa, iraz and irkr, "fa" chosen
    }

    @Test
    public void theFirstStartsChoiceIsAppliedAndReturns4654() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // 4654 is the request code passed in. The first test expects the same number back as the
        // result code.
        LanguageActivity.startActivityForResult(splash, 4654);
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class,
                shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();

        m_clickLanguage(languages, "iraz");

        assertEquals(4654, shadowOf(languages).getResultCode());
        assertEquals("iraz", social.getLanguage());
        // The expected text is read from the bundled raw resource, so the check follows that
        // file's "start" entry rather than a fixed string.
        String iraz = IOUtils.toString(languages.getResources().openRawResource(R.raw.iraz), "UTF-8");
        assertEquals(new JSONObject(iraz).getJSONObject("language").getString("start"), Language.getInstance(languages).getText("start"));
    }

    @Test
    public void theSettingsGetALanguageDownloadedFromTheServer() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        settings.findViewById(R.id.btnChangeLanguage).performClick();
        ShadowActivity.IntentForResult toLanguages = shadowOf(settings).getNextStartedActivityForResult();
        // SettingsActivity opens the language screen with request code 26874.
        assertEquals(26874, toLanguages.requestCode);
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, toLanguages.intent).setup().get();

        languages.findViewById(R.id.btnMoreLanguage).performClick();
        ShadowActivity.IntentForResult toMore = shadowOf(languages).getNextStartedActivityForResult();
        MoreLanguageActivity more = Robolectric.buildActivity(MoreLanguageActivity.class, toMore.intent).setup().get();
        // The "more" list fills only after the server's reply, so the test waits for at least one
        // row before tapping.
        runUntil(() -> ((ListView) more.findViewById(R.id.recyclerView)).getCount() > 0);
        m_clickLanguage(more, "en");
        // Robolectric does not pass results between activities by itself, so
        // MoreLanguageActivity's code and data are handed to LanguageActivity here.
        shadowOf(languages).receiveResult(toMore.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        // LanguageActivity then fetches the chosen language and finishes once that completes.
        runUntil(languages::isFinishing);

        assertTrue(shadowOf(languages).getResultIntent().getBooleanExtra("EXTRA_IS_CHANGED_LANGUAGE", false));
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        assertEquals("en", social.getLanguage());
        // The three bundled languages occupy indexes 0 to 2, so the downloaded one lands at index
        // 3.
        assertEquals("en", Language.getInstance(languages).getDownloadedLanguage().get(3).getAbbreviation());
        // "OK" for the "ok" key shows that the downloaded strings are now the active ones.
        assertEquals("OK", Language.getInstance(languages).getText("ok"));
    }

    /** Taps the row of that language. */
    private void m_clickLanguage(Activity activity, String abbreviation) {
        // Taps every row whose LanguageModel has the given abbreviation. An unknown abbreviation
        // taps nothing, and the caller's asserts then fail.
        ListView list = (ListView) activity.findViewById(R.id.recyclerView);
        // populateItems lays out the rows, so getChildAt(i) returns a view. The loop assumes child
        // i is item i, which holds while every row is laid out and nothing is scrolled.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (((LanguageModel) list.getItemAtPosition(i)).getAbbreviation().equals(abbreviation))
                list.getChildAt(i).findViewById(R.id.layoutRoot).performClick();
        }
    }
}
