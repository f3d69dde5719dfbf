/*
 * Tests the accounts screen with a FakeServer answering: Google sign-in and sign-out, and linking
 * and unlinking Strava. Nothing signs in during setup, so the Google test starts signed out, while
 * the Strava tests call HistoryFixtures.signIn first. Request 58 asks for the link state when byte
 * 13 is 0 and to authorize when it is 1, and reply 52 carries the state. Request 60 unlinks, and
 * the status in reply 54 picks the ok or error toast, with a timeout toast when nothing comes.
 */
package app.performance.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.HistoryFixtures.KEY;
import static testsupport.HistoryFixtures.reply;
import static testsupport.HistoryFixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import settings.PreferenceStore;
import testsupport.FakeServer;
import testsupport.HistoryFixtures;
import testsupport.HistoryFixtures.Packet;

@RunWith(RobolectricTestRunner.class)
public class StravaAccountFragmentTest {

    private final FakeServer server = new FakeServer();
    /**
     * Kept so a test can pause and resume the activity, as coming back from the browser does.
     */
    private ActivityController<MainMenu_Activity> controller;
    private MainMenu_Activity menu;

    public StravaAccountFragmentTest() throws Exception {
    }

    @Before
    public void start() {
        HistoryFixtures.reset();
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    private StravaAccountFragment openAccounts() throws Exception {
        controller = HistoryFixtures.startMenu(server);
        menu = controller.get();
        return (StravaAccountFragment) tap(menu, R.id.personal_TextView, R.id.accounts_Button);
    }

    @Test
    public void googleSignInThenSignOutSwapTheButtons() throws Exception {
        StravaAccountFragment accounts = openAccounts();
        assertEquals(View.VISIBLE, accounts.signInButton.getVisibility());
        accounts.signInButton.performClick();

        // the user picks an account in the sign-in screen
        Intent asked = shadowOf(menu).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "g-1")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.org").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann");
        // receiveResult hands the picked account to the activity as the sign-in result, which
        // leads to request 90.
        shadowOf(menu).receiveResult(asked, Activity.RESULT_OK, picked);
        server.expect(90);
        // session: user key, tier 0, level 1, expiry, 0 slots, no tracking, session key
        reply(server, new Packet(85).bytes(KEY).u8(0).u8(1).u32(0).u16(0).u8(0).bytes(new byte[]{1, 2, 3, 4}).ints());

        assertEquals(View.GONE, accounts.signInButton.getVisibility());
        assertEquals(menu.getString(R.string.sign_out) + " Ann", accounts.signOutButton.getText().toString());
        // signed in, the Strava link state is asked for
        assertEquals(0, server.expect(58)[13]);

        accounts.signOutButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, accounts.signInButton.getVisibility());
        assertEquals(View.GONE, accounts.signOutButton.getVisibility());
        // Sign-out also clears the static googleSignedIn flag in PreferenceStore.
        assertFalse(PreferenceStore.googleSignedIn);
    }

    @Test
    public void connectingStravaOpensTheAuthorizationPageAndShowsTheLinkOnReturn() throws Exception {
        HistoryFixtures.signIn();
        StravaAccountFragment accounts = openAccounts();
        assertEquals(0, server.expect(58)[13]);
        // Status 0 means not linked, so the authorize row shows.
        reply(server, 52, 0);
        assertEquals(View.VISIBLE, accounts.authorizeLayout.getVisibility());

        accounts.authorizeButton.performClick();
        byte[] request = server.expect(58);
        assertArrayEquals(KEY, Arrays.copyOfRange(request, 1, 13));
        assertEquals(1, request[13]);
        // Status 2 with 4321 makes the app open the authorization page. Its state parameter joins
        // 7 (the signed-in user, seen as userId 7 in HistoryFragmentTest), 4321 and the device
        // language.
        reply(server, new Packet(52).u8(2).u32(4321).ints());
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.strava.com", browser.getData().getHost());
        assertEquals("7_4321_" + Locale.getDefault().getLanguage(), browser.getData().getQueryParameter("state"));

        // back from the browser the state is asked again
        controller.pause().resume();
        assertEquals(0, server.expect(58)[13]);
        reply(server, 52, 1);
        assertEquals(View.VISIBLE, accounts.deauthorizeLayout.getVisibility());
        assertEquals(View.GONE, accounts.authorizeLayout.getVisibility());
        // Clearing the static flag and reloading from preferences proves the link was saved, not
        // only held in memory.
        PreferenceStore.connectedToStrava = false;
        PreferenceStore.loadPreferences(menu);
        assertTrue(PreferenceStore.connectedToStrava);
    }

    private StravaAccountFragment openConnected() throws Exception {
        HistoryFixtures.signIn();
        StravaAccountFragment accounts = openAccounts();
        server.expect(58);
        reply(server, 52, 1);
        return accounts;
    }

    @Test
    public void disconnectingStravaShowsTheAuthorizeRowAgain() throws Exception {
        StravaAccountFragment accounts = openConnected();
        accounts.deauthorizeButton.performClick();
        byte[] request = server.expect(60);
        // The unlink request is just the first byte and KEY at 1 to 12, 13 bytes in all.
        assertEquals(13, request.length);
        assertArrayEquals(KEY, Arrays.copyOfRange(request, 1, 13));
        // Status 1 means unlinked: the ok toast shows and the authorize row returns.
        reply(server, 54, 1);
        assertEquals(menu.getString(R.string.performance_deauthorize_strava_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, accounts.authorizeLayout.getVisibility());
    }

    @Test
    public void failedOrUnansweredDisconnectKeepsTheLink() throws Exception {
        StravaAccountFragment accounts = openConnected();
        accounts.deauthorizeButton.performClick();
        server.expect(60);
        // Status 2 gives the error toast, and the link row stays.
        reply(server, 54, 2);
        assertEquals(menu.getString(R.string.performance_deauthorize_strava_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, accounts.deauthorizeLayout.getVisibility());

        Thread.sleep(600); // taps closer than 500 ms are dropped
        accounts.deauthorizeButton.performClick();
        server.expect(60);
        // With no reply, 4 seconds on the looper bring the timeout toast while the link still
        // stands.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(menu.getString(R.string.performance_deauthorize_strava_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, accounts.deauthorizeLayout.getVisibility());
    }
}
