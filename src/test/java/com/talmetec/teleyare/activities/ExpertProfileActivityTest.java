package com.talmetec.teleyare.activities;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.talmetec.teleyare.activities.CategoryListActivityTest.m_fullNameInRow;
import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertProfileActivityTest {

    private static final String ALI = "c0b97f14-dba5-11e5-a", MARYAM = "e1a00001-fff9-11e5-a"; // stubs/server/data.json

    @Rule
    public StandInServerRule standIn = new StandInServerRule();
    private Social social;

    /**
     * Runs before each test, so Social always holds an installed app.
     */
    @Before
    public void install() {
        social = Social.getInstance(getApplication());
        social.installApp();
    }

    @Test
    public void aRowOfTheExpertListOpensTheProfileWithNamePriceAndComments() throws Exception {
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // This starter starts ExpertListActivity only after some asynchronous work, so the started
        // intent is polled for.
        CategoryListActivity.startActivity(caller, "2"); // General physician
        ExpertListActivity experts = Robolectric.buildActivity(ExpertListActivity.class,
                runUntil(() -> shadowOf(caller).getNextStartedActivity())).setup().get();
        final ListView list = (ListView) experts.findViewById(R.id.recyclerView);
        runUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals("Maryam Hosseini", m_fullNameInRow(list, 0));
        list.getAdapter().getView(0, null, list).findViewById(R.id.layoutRoot).performClick();

        ExpertProfileActivity profile = Robolectric.buildActivity(ExpertProfileActivity.class,
                shadowOf(experts).getNextStartedActivity()).setup().get();
        final ListView comments = (ListView) profile.findViewById(R.id.recyclerView);
        // The comment list's first row is a header, so a count above 1 shows that comments came.
        runUntil(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 1); // the header is always there

        Language language = Language.getInstance(profile);
        assertEquals("Maryam Hosseini", ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString());
        // 100 is Maryam's price per minute, put into the short price format.
        assertEquals(String.format(language.getText("format_price_per_min_short"), 100), ((TextView) profile.findViewById(R.id.tvPrice)).getText().toString());
        // The header plus Maryam's one comment.
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("Very helpful, thank you.", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.tvComment)).getText().toString());
    }
    @Test
    public void theFavouriteActionTogglesTheFavouriteOnTheServerAndItsIcon() throws Exception {
        m_signIn(ALI); // Maryam is one of Ali's favourites
        ExpertProfileActivity profile = m_openProfile("1001");
        // mMenu stays null until the options menu is created; runUntil hands back the menu once it
        // is there.
        final MenuItem favourite = runUntil(() -> profile.mMenu).findItem(R.id.action_favorite);
        // While the favourite state loads, the item shows an action view; its removal marks the
        // answer.
        runUntil(() -> favourite.getActionView() == null); // the state came, the spinner is gone
        Thread.sleep(500); // the state is asked twice (menu and profile): let the second answer land too
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.ic_favorite_on, shadowOf(favourite.getIcon()).getCreatedFromResId());

        // Selecting the item toggles the favourite on the server and waits again for the spinner
        // to go.
        profile.onOptionsItemSelected(favourite);
        runUntil(() -> favourite.getActionView() == null);

        assertEquals(R.mipmap.ic_favorite_off, shadowOf(favourite.getIcon()).getCreatedFromResId());
        // One favourite is left on the server after Maryam's removal.
        assertEquals(1, standIn.server.recorded("favourites").size()); // Babak is left
        assertEquals("e1a00005-fff9-11e5-a", standIn.server.recorded("favourites").get(0).getString("expertUuid"));
    }

    @Test
    public void theCallButtonRequestsACallOnCreditOrShowsTheRefusalOrSendsAGuestToLogIn() throws Exception {
        Language language = Language.getInstance(getApplication());
        m_signIn(ALI); // 15000 Toman; Maryam asks 100 a minute and is always at work
        ExpertProfileActivity profile = m_openProfile("1001");
        // With 15000 and 100 a minute, the dialog's answer sends a call request.
        m_callAndConfirm(profile);
        final TextView message = (TextView) profile.findViewById(R.id.tvSnackBarMessage);
        runUntil(() -> message.getText().toString().equals(language.getText("connecting_to_expert")));
        // Exactly one request, from Ali to Maryam.
        assertEquals(1, standIn.server.recorded("callRequests").size());
        assertEquals(ALI, standIn.server.recorded("callRequests").get(0).getString("callerUuid"));
        assertEquals(MARYAM, standIn.server.recorded("callRequests").get(0).getString("expertUuid"));

        m_signIn("c0b97f14-dba5-11e5-b"); // Sara has no credit
        ExpertProfileActivity refused = m_openProfile("1001");
        m_callAndConfirm(refused);
        // Sara's request is refused, and the refusal comes as a snackbar.
        TextView refusal = runUntil(() -> (TextView) refused.findViewById(android.support.design.R.id.snackbar_text));
        assertEquals(language.getText("not_enough_credit"), refusal.getText().toString());
        assertEquals(View.GONE, refused.findViewById(R.id.lyLoadingSnackBar).getVisibility()); // the "request sent" bar is gone
        // Still one recorded request: the refusal adds none.
        assertEquals(1, standIn.server.recorded("callRequests").size());

        // A guest: the call button starts LoginActivity at once, without asking the server.
        social.setAutoLoginStatus(false);
        ExpertProfileActivity guest = m_openProfile("1001");
        guest.findViewById(R.id.btnCall).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProfileOpenedByNumberShowsTheExpertsFeatures() throws Exception {
        // Counts the feature rows on a profile opened through m_openProfile.
        int rows = ((ViewGroup) m_openProfile("1001").findViewById(R.id.lyFeatures)).getChildCount(); // opened with the model
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // The five-argument starter starts the profile at once with only the number; the profile
        // then loads the expert itself.
        ExpertProfileActivity.startActivity(caller, null, "1001", false, null);
        ExpertProfileActivity profile = Robolectric.buildActivity(ExpertProfileActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Waits until the profile holds its expert.
        runUntil(() -> profile.mExpert);

        // More than one row, so that equal counts show that the features were really built both
        // ways.
        assertTrue(rows > 1);
        assertEquals(rows, ((ViewGroup) profile.findViewById(R.id.lyFeatures)).getChildCount());
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSoInsteadOfLoadingOn() throws Exception {
        String error = Language.getInstance(getApplication()).getText("connection_error_in_receiving_data");
        // With the server down, every request fails.
        standIn.server.stop();
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // This starter loads before starting, so the error shows as a snackbar on the caller and
        // no profile opens.
        ExpertProfileActivity.startActivity(caller, null, "1001"); // as a recent action's row does
        TextView message = runUntil(() -> (TextView) caller.findViewById(android.support.design.R.id.snackbar_text));
        assertEquals(error, message.getText().toString());
        // The "please wait" dialog must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "please wait"

        // This starter opens the profile at once, so the profile itself must report the error and
        // hide its loading view.
        ExpertProfileActivity.startActivity(caller, null, "1001", false, null);
        ExpertProfileActivity profile = Robolectric.buildActivity(ExpertProfileActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        message = runUntil(() -> (TextView) profile.findViewById(android.support.design.R.id.snackbar_text));
        assertEquals(error, message.getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.loadingView).getVisibility());
    }

    /**
     * Sets the user and turns on auto-login, which the call button needs to not send the user to
     * login.
     */
    private void m_signIn(String uuid) {
        social.setUserUuId(uuid);
        social.setAutoLoginStatus(true);
    }

    /** Opens the profile as a recent action's row does: by the expert's number. */
    private ExpertProfileActivity m_openProfile(String expertNumber) throws Exception {
        // The three-argument starter starts the profile only after its own request, so the intent
        // is polled for.
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        ExpertProfileActivity.startActivity(caller, null, expertNumber);
        ExpertProfileActivity profile = Robolectric.buildActivity(ExpertProfileActivity.class,
                runUntil(() -> shadowOf(caller).getNextStartedActivity())).setup().get();
        runUntil(() -> profile.mExpert);
        return profile;
    }

    /** Taps the call button and "yes" in the dialog that tells how long the credit lasts. */
    private void m_callAndConfirm(ExpertProfileActivity profile) {
        profile.findViewById(R.id.btnCall).performClick();
        // The confirmation dialog is the latest dialog shown; btnPositive is its "yes".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }
}
