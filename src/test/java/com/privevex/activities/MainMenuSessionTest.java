/*
 * Robolectric tests of the main menu's sign-in, sync, premium nag, push extras, version check and
 * training resume, run against the FakeServer held by the MenuFixtures.Session rule. Each test
 * seeds state first: stored preferences, a fixture sign-in, or a running tracking service. It then
 * opens the menu and pairs server.expect calls, which yield the bytes of a request the app sent,
 * with server.reply calls that answer it. After each reply the test checks the request bytes and
 * what the menu shows. Google sign-in is played through the activity-result shadow, and the
 * tracking service through a bound Messenger stub.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MenuFixtures.TOKEN;
import static testsupport.MenuFixtures.bytes;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.press;
import static testsupport.MenuFixtures.settle;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.texts;
import static testsupport.MenuFixtures.u16;
import static testsupport.MenuFixtures.u32;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.View;

import app.dialog.ConfirmDialog;
import app.feed.PrivateEvent;
import app.mainmenu.MainMenuFragment;
import app.mainmenu.TrainingFragment;
import app.performance.history.PersonalDataFragment;
import app.performance.history.StravaAccountFragment;
import app.service.bridge.LocationBroadcastClient;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.notifications.AthleteNotificationHandler;
import com.privevex.services.LocationBroadcastService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import settings.PreferenceStore;
import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class MainMenuSessionTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    /**
     * Taken from the rule so that the tests and the rule work on one server.
     */
    private final FakeServer server = session.server;

    /** A previous session left a key and a Google sign-in in the preferences; the app starts with them. */
    private static void storedSession() {
        // commit writes the values synchronously, so they are in place before init runs and before
        // the menu opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putBoolean("googleSignedIn", true).putString("gmailName", "Rita")
                .putString("loginToken", Base64.encodeToString(new byte[]{7, 7, 7}, Base64.DEFAULT))
                .putLong("userId", 0x01020304L).commit();
        TierStateManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** A sign-in reply (85, 86 or 88): token, free tier with an hour of slots, tracking byte, new key. */
    private static int[] signedInReply(int id, int tracking) {
        // The expiry is the current time in seconds plus 86400, which is one day ahead, and 3600
        // is the hour of slots; the trailing string becomes the stored login token, as the first
        // test checks.
        return bytes(id, TOKEN, 0, 0, u32(System.currentTimeMillis() / 1000 + 86400), u16(3600), tracking,
                "new-session-key-of-23-b");
    }

    @Test
    public void storedSessionKeySignsInAndSyncs() throws Exception {
        storedSession();
        MainMenu_Activity menu = openMenu(server);

        byte[] login = server.expect(92);
        // Id 92 comes first, then the stored user id 0x01020304 in little-endian order (4, 3, 2,
        // 1), the token length 3, and the three token bytes of 7 decoded from the stored base64.
        assertArrayEquals(new byte[]{92, 4, 3, 2, 1, 3, 7, 7, 7}, Arrays.copyOf(login, 9));
        // Byte 9 must equal the request length minus 11, that is, the size of what follows bytes 0
        // to 10.
        assertEquals(login.length - 11, login[9] & 0xFF);
        // An 88 reply with a full payload accepts the stored key; the next test sends a bare 88
        // instead.
        server.reply(signedInReply(88, 0x81));

        // post-login sync: tracking counters (stale after 5 min), then the signed sync, each [id][token]
        assertArrayEquals(bytes15(15), server.expect(15));
        assertArrayEquals(bytes15(85), server.expect(85));
        // The key in the reply has replaced the old three-byte token in PreferenceStore.
        assertEquals("new-session-key-of-23-b", new String(PreferenceStore.loginToken, StandardCharsets.UTF_8));
        String shown = texts(shown(menu).getView());
        // The shown fragment's text includes the display name stored with the Google sign-in.
        assertTrue(shown, shown.contains("Rita"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.trainingWarning_TextView).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.personalWarning_TextView).getVisibility());
    }

    /**
     * Expected sync request: the id, then the user id 0x01020304 in little-endian order, then the
     * eight bytes 5 to 12.
     */
    private static byte[] bytes15(int id) {
        return new byte[]{(byte) id, 4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12};
    }

    /** Plays the user on the Google sign-in screen the menu asked for. */
    private static void chooseGoogleAccount(MainMenu_Activity menu) {
        // The menu started the Google sign-in for a result; answering it with RESULT_OK and the
        // account extras stands for the user choosing an account.
        ShadowActivity.IntentForResult google = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(10614, google.requestCode);
        shadowOf(menu).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("accountId", "g-42").putExtra("email", "rita@example.org").putExtra("displayName", "Rita"));
    }

    @Test
    public void rejectedKeyFallsBackToGoogleAndAnUnansweredSignInSignsOut() throws Exception {
        storedSession();
        MainMenu_Activity menu = openMenu(server);
        server.expect(92);
        // A reply of 88 with no payload rejects the stored key, and once the looper settles the
        // menu has fallen back to Google sign-in.
        server.reply(88);
        settle();
        chooseGoogleAccount(menu);

        // Layout of the id 90 request: byte 1 is the e-mail length 16, bytes 2 to 17 hold the
        // e-mail, byte 18 is the account id length 4, and bytes 20 to 23 hold the account id.
        byte[] auth = server.expect(90);
        assertEquals(16, auth[1]);
        assertEquals("rita@example.org", new String(auth, 2, 16, StandardCharsets.UTF_8));
        assertEquals(4, auth[18]);
        assertEquals("g-42", new String(auth, 20, 4, StandardCharsets.UTF_8));
        // three tries 1.5 s apart, then the menu gives up
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds of looper time cover the 4.5 s taken by the three tries; after that the
        // menu toasts the failure and no session key is left.
        assertEquals(menu.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(TierStateManager.getInstance().hasSessionKey());
    }

    @Test
    public void googleSignInFromTheAccountsScreen() throws Exception {
        MainMenu_Activity menu = openMenu(server);
        // The accounts button shows StravaAccountFragment, which holds the Google sign-in button
        // pressed next.
        menu.findViewById(R.id.accounts_Button).performClick();
        assertTrue(shown(menu) instanceof StravaAccountFragment);
        menu.findViewById(R.id.google_sign_in_button).performClick();
        chooseGoogleAccount(menu);
        server.expect(90);
        // a new user: the personal data are asked for
        server.reply(signedInReply(86, 0));
        assertTrue(shown(menu) instanceof PersonalDataFragment);
        // Once the new-user reply is handled, no ProgressDialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog stays", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertTrue(PreferenceStore.googleSignedIn);
    }

    @Test
    public void freeUsersAreNaggedAboutPremiumOncePerThirtyDays() throws Exception {
        MenuFixtures.signIn("Rita", 0, 60);
        MainMenu_Activity menu = openMenu(server);
        // A time one week ahead in seconds: 7 * 86400 = 604800 added to now.
        long inAWeek = System.currentTimeMillis() / 1000 + 7 * 86400;

        // A 79 reply with non-zero leading fields and a time a week ahead brings up no premium
        // dialog.
        server.reply(bytes(79, 17, 1, u32(inAWeek)));
        settle();
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog"));

        // An all-zero 79 reply brings up the dialog, and its positive button opens
        // Premium_Activity.
        server.reply(bytes(79, 0, 0, u32(0)));
        press(menu, "GenericBinaryDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Premium_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // lastShowedPremium is written when the dialog appears, so it lies within the last minute.
        long shownAt = menu.getSharedPreferences("preferences", 0).getLong("lastShowedPremium", 0);
        assertTrue(System.currentTimeMillis() - shownAt < 60000);

        // The same all-zero reply straight afterwards shows nothing, since the last nag is recent.
        server.reply(bytes(79, 0, 0, u32(0)));
        settle();
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog"));
    }

    @Test
    public void pushExtrasOpenTheirScreenOnce() throws Exception {
        MenuFixtures.signIn("Rita", 0, 60);
        // The launch intent carries FirebaseMessage 2; the training screen opens only once the
        // version reply has arrived.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainMenu_Activity.class).putExtra("FirebaseMessage", 2);
        ActivityController<MainMenu_Activity> controller = Robolectric.buildActivity(MainMenu_Activity.class, push).setup();
        MainMenu_Activity menu = controller.get();
        server.expect(0);
        server.reply(bytes(0, 121, 121, 0, u32(System.currentTimeMillis() / 1000)));
        assertTrue(shown(menu) instanceof TrainingFragment);

        // back on the menu, the next version check does not open the training screen again
        menu.onBackPressed();
        // Pause and resume trigger another version check, answered below; the extra from the
        // launch intent must not open the training screen a second time.
        controller.pause().resume();
        server.expect(0);
        server.reply(bytes(0, 121, 121, 0, u32(System.currentTimeMillis() / 1000)));
        assertTrue(shown(menu) instanceof MainMenuFragment);

        // A new intent with FirebaseMessage 0 starts Friends_Activity instead of swapping the
        // menu's fragment.
        controller.newIntent(new Intent().putExtra("FirebaseMessage", 0));
        assertEquals(Friends_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionCheckMaintenanceAndSilence() throws Exception {
        MenuFixtures.signIn("Rita", 0, 60);
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        server.expect(0);
        long now = System.currentTimeMillis() / 1000;
        // This reply carries 120 where the others carry 121; it leads to the maintenance popup and
        // leaves the tier data unloaded.
        server.reply(bytes(0, 121, 120, 0, u32(now)));
        settle();
        assertFalse(TierStateManager.getInstance().hasTierData());
        ConfirmDialog popup = (ConfirmDialog) menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment");
        assertEquals(menu.getString(R.string.maintenance_dialog_title), popup.title);

        // retry: this time the server stays silent through three tries
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_POSITIVE);
        // Each retry sends another version request; three go unanswered, and one second of looper
        // time then brings the timeout popup.
        server.expect(0);
        server.expect(0);
        server.expect(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        popup = (ConfirmDialog) menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment");
        assertEquals(menu.getString(R.string.timeout_dialog_title), popup.title);

        // retry again: the server is up, with maintenance announced
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_POSITIVE);
        server.expect(0);
        // The extra time value, an hour after the server time, is shown in maintenanceText as the
        // scheduled maintenance.
        server.reply(bytes(0, 121, 121, 0, u32(now), u32(now + 3600)));
        settle();
        assertEquals(View.VISIBLE, menu.maintenanceText.getVisibility());
        assertTrue(menu.maintenanceText.getText().toString().startsWith("Maintenance scheduled for 20"));
    }

    @Test
    public void aRunningTrainingIsResumedOnRelaunch() throws Exception {
        // the service is tracking (Tracking_Activity sets state 1 when it starts it)
        LocationBroadcastClient.getInstance().state = 1;
        ArrayList<Integer> asked = new ArrayList<>();
        // Stub service: a Messenger on the main looper that records the what of every message it
        // receives, bound in place of LocationBroadcastService.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(msg.what);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationBroadcastService.class), service.getBinder());

        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        // With state 1 the menu finishes at once instead of showing itself; once the looper runs,
        // it has sent message 3 to the service.
        assertTrue(menu.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(3), asked);

        // the service answers with its state, as LocationBroadcastService does for message 3
        Bundle state = new Bundle();
        state.putInt("message", 2);
        state.putInt("state", 1);
        state.putInt("userType", 4);
        state.putParcelable("privateEvent", new PrivateEvent(0x01020304L, 9, "Hills", 1000, "", true));
        // The state arrives as a broadcast to AthleteNotificationHandler with the bundle under
        // "bundle"; the menu then starts Tracking_Activity for a result, passing on userType and
        // the event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(),
                AthleteNotificationHandler.class).putExtra("bundle", state));
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult tracking = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Tracking_Activity.class.getName(), tracking.intent.getComponent().getClassName());
        assertEquals(4, tracking.intent.getIntExtra("userType", 0));
        assertEquals("Hills", ((PrivateEvent) tracking.intent.getParcelableExtra("privateEvent")).eventName);
    }
}
