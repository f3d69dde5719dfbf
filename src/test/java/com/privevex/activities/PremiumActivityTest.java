/*
 * Drives Premium_Activity under Robolectric against a FakeServer and the PlayStoreStandIn billing
 * class, checking that the paid tier shown on screen follows the server's answers. signedIn seeds
 * TierState with a token and tier, and openConfirmed opens the screen and answers its 'U' sync
 * with an 'O' reply built by replyTier. await then polls while pumping the main looper until the
 * reply, which arrives through the client's receive thread, has reached the activity. The tests
 * cover a purchase from the store sheet through the registration message and the 'P' and 'Q'
 * replies to the follow-up sync, and also a registration that gets no answer in time. forget
 * clears every singleton after each test, so no test depends on another's state.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.PlayStoreStandIn;
import com.privevex.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * Session token stored by signedIn. openConfirmed and the registration check look for its
     * bytes at fixed offsets in the outgoing messages, so changing its length moves every offset
     * they assert.
     */
    private static final byte[] TOKEN = {7, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Expiry in epoch seconds: 30 × 86400 = 2,592,000 s after the moment the class is loaded, far
     * enough ahead that the plan counts as current for the whole run.
     */
    private static final long IN_A_MONTH = System.currentTimeMillis() / 1000 + 30 * 86400;

    /**
     * Each test instance gets its own FakeServer, and forget closes it.
     */
    private final FakeServer server = new FakeServer();

    /**
     * The FakeServer field initializer can throw a checked exception, so Java requires every
     * constructor to declare it; this empty one exists only for that reason.
     */
    public PremiumActivityTest() throws Exception {
    }

    @Before
    public void signedInAs() {
        // Every test starts with this account signed in; the first test expects its address in the
        // account line.
        SignInManager.getInstance().email = "ann@example.org";
    }

    @After
    public void forget() {
        // The server is closed first, then the tier state, the sign-in e-mail and the store's open
        // flow are reset, so the next test starts from nothing.
        server.close();
        TierState.instance = null;
        SignInManager.getInstance().email = null;
        PlayStoreStandIn.reset();
    }

    /** Signed in (token stored as after the sign-in reply) with the given tier. */
    private static void signedIn(int tier, int level, long expiry) {
        // Nulling the singleton makes getInstance build a fresh state, so the token and tier of an
        // earlier test cannot leak in before the key and tier are set.
        TierState.instance = null;
        TierState.getInstance().storeKey(TOKEN);
        TierStateManager.getInstance().updateTier(tier, level, expiry, 0);
    }

    /** Opens the screen and answers its 'U' sync with 'O' carrying tier, level and expiry. */
    private Premium_Activity openConfirmed(int tier, int level, long expiry) throws Exception {
        // setup() runs the activity through create, start and resume; the screen sends its 'U'
        // sync on the way, and expect reads it off the server.
        Premium_Activity premium = Robolectric.buildActivity(Premium_Activity.class).setup().get();
        byte[] sync = server.expect('U');
        // 13 bytes are the message id plus the 12-byte token; TOKEN[4] turning up at sync[5] shows
        // the token is copied from offset 1 on.
        assertEquals(13, sync.length);
        assertEquals(TOKEN[4], sync[5]);
        replyTier(tier, level, expiry);
        await(() -> premium.serverVerified);
        return premium;
    }

    /** The server's 'O': tier, level, expiry (seconds, little-endian). */
    private void replyTier(int tier, int level, long expiry) throws Exception {
        // Only the low 32 bits of the expiry are sent, lowest byte first: an expiry of 0x01020304
        // goes out as 4, 3, 2, 1 after the tier and level.
        server.reply('O', tier, level, (int) expiry & 0xFF, (int) (expiry >> 8) & 0xFF,
                (int) (expiry >> 16) & 0xFF, (int) (expiry >> 24) & 0xFF);
    }

    /** Lets a reply still on its way through the client's receive thread reach the screen. */
    private static void await(BooleanSupplier delivered) throws InterruptedException {
        // At most 200 rounds of 10 ms, about 2 s of real time. When the condition never holds, the
        // loop just ends without failing, and the caller's next assertion reports the problem.
        for (int i = 0; i < 200 && !delivered.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The reply is posted to the main thread, so each round also runs the looper's pending
            // tasks, or the screen would never see it.
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Premium_Activity premium, int id) {
        return ((TextView) premium.findViewById(id)).getText().toString();
    }

    private static boolean shown(Premium_Activity premium, int id) {
        return premium.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Title of the dialog shown under tag, or null when none is showing. */
    private static String dialogTitle(Premium_Activity premium, String tag) {
        DialogFragment dialog = (DialogFragment) premium.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment can exist while its dialog is absent or already dismissed; in both cases
        // this counts as nothing showing.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        // AlertDialog's title view carries the appcompat alertTitle id, so the title is read
        // straight from the view hierarchy.
        return ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void showsAccountPricesAndThePlanTappedOn() throws Exception {
        signedIn(19, 3, IN_A_MONTH);
        Premium_Activity premium = Robolectric.buildActivity(Premium_Activity.class).setup().get();
        // No server reply is given in this test, so everything asserted below comes from the
        // locally stored tier and the store's prices.
        ShadowLooper.idleMainLooper();

        assertEquals("Account: ann@example.org", text(premium, R.id.currentAccount_TextView));
        assertEquals("Current plan: Premium 3", text(premium, R.id.currentTier_TextView));
        assertTrue(shown(premium, R.id.validUntil_TextView));
        assertEquals("€2.99", text(premium, R.id.tier3Price_TextView));
        assertEquals("€19.99", text(premium, R.id.tier7Price_TextView));
        // the account's own plan is the raised card, marked active
        assertTrue(premium.findViewById(R.id.premium3_LinearLayout).getY()
                < premium.findViewById(R.id.premium5_LinearLayout).getY());
        assertTrue(shown(premium, R.id.active_TextView));
        assertEquals("Invite up to 1 athletes", text(premium, R.id.description3_TextView));

        // Tapping another card moves the selection: the shared description text is rewritten for
        // that plan, that card is raised instead, and the active marker goes away.
        premium.findViewById(R.id.premium5_LinearLayout).performClick();
        assertEquals("Invite up to 9 athletes", text(premium, R.id.description3_TextView));
        assertTrue(premium.findViewById(R.id.premium5_LinearLayout).getY()
                < premium.findViewById(R.id.premium3_LinearLayout).getY());
        assertEquals(View.GONE, premium.findViewById(R.id.active_TextView).getVisibility());
        // nothing can be bought before the server has confirmed the tier
        assertEquals(View.GONE, premium.findViewById(R.id.upgrade_Button).getVisibility());
    }

    @Test
    public void serverConfirmedTierIsShownAndOffersUpgradeAndDowngrade() throws Exception {
        // Locally the account is free (tier 0, level -1, no expiry), so a paid plan on screen can
        // only come from the server's 'O' reply.
        signedIn(0, -1, 0);
        Premium_Activity premium = openConfirmed(19, 3, IN_A_MONTH);

        assertEquals("Current plan: Premium 3", text(premium, R.id.currentTier_TextView));
        assertTrue(TierState.getInstance().isPremium());
        // Against the confirmed plan, a higher card offers an upgrade, a lower one a downgrade,
        // and the own card shows only the active marker with no subscribe button.
        premium.findViewById(R.id.premium5_LinearLayout).performClick();
        assertTrue(shown(premium, R.id.upgrade_Button));
        premium.findViewById(R.id.premium1_LinearLayout).performClick();
        assertTrue(shown(premium, R.id.downgrade_Button));
        premium.findViewById(R.id.premium3_LinearLayout).performClick();
        assertTrue(shown(premium, R.id.active_TextView));
        assertEquals(View.GONE, premium.findViewById(R.id.subscribe_Button).getVisibility());
    }

    @Test
    public void subscribingMakesTheAccountPaidOnlyWhenTheServerSaysSo() throws Exception {
        signedIn(0, -1, 0);
        // A confirmed free account (tier 0), so the premium2 card offers a subscription rather
        // than an upgrade.
        Premium_Activity premium = openConfirmed(0, 0, 0);
        premium.findViewById(R.id.premium2_LinearLayout).performClick();
        premium.findViewById(R.id.subscribe_Button).performClick();
        ShadowLooper.idleMainLooper();

        // the purchase sheet is open and unpaid: nothing is sent, the account stays free
        assertEquals("tier2", PlayStoreStandIn.openFlowSku());
        assertEquals("Current plan: Free", text(premium, R.id.currentTier_TextView));

        // Finishing the store flow makes the screen send registration message 86. Worked layout
        // from the asserts: bytes 1 to 12 hold the token (its last byte at 12), byte 13 is the SKU
        // length 5, bytes 14 to 18 hold "tier2", bytes 19 and 20 are the purchase token length in
        // little-endian order (7 + 0 × 256 = 7), and bytes 21 to 27 hold "token-1".
        PlayStoreStandIn.completeOpenFlow("GPA.1", "token-1");
        byte[] registration = server.expect(86);
        assertEquals(TOKEN[11], registration[12]);
        assertEquals(5, registration[13]);
        assertEquals("tier2", new String(registration, 14, 5, "UTF-8"));
        assertEquals(7, registration[19] & 0xFF | (registration[20] & 0xFF) << 8);
        assertEquals("token-1", new String(registration, 21, 7, "UTF-8"));
        // Sending the purchase to the server does not yet change the local tier.
        assertFalse(TierState.getInstance().isPremium());

        // 'P' makes the screen open a progress dialog; the following 'Q' closes it and replaces it
        // with the result dialog.
        server.reply('P');
        await(() -> premium.progressDialog != null);
        assertTrue(premium.progressDialog.isShowing());
        // In this reply the last byte is 1, which leads to the "Subscription active" dialog; the
        // late 'Q' in the timeout test carries 0 there and leads to "Payment not received".
        server.reply('Q', 0, 0, 0, 0, 1);
        await(() -> premium.progressDialog == null);
        assertEquals("Subscription active", dialogTitle(premium, "GenericOkDialogFragment"));

        // the result is followed by a new sync; only its answer makes the account paid
        server.expect('U');
        // Only this sync answer moves TierState to tier 18, and the screen's plan line follows it.
        replyTier(18, 2, IN_A_MONTH);
        await(() -> TierState.getInstance().tier == 18);
        assertEquals("Current plan: Premium 2", text(premium, R.id.currentTier_TextView));
    }

    @Test
    public void upgradeWithoutPurchaseHistoryShowsThePurchaseError() throws Exception {
        signedIn(0, -1, 0);
        // Confirmed as tier 18, so the premium6 card offers an upgrade. No earlier purchase exists
        // in PlayStoreStandIn for it to build on.
        Premium_Activity premium = openConfirmed(18, 2, IN_A_MONTH);
        premium.findViewById(R.id.premium6_LinearLayout).performClick();
        premium.findViewById(R.id.upgrade_Button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Purchase failed", dialogTitle(premium, "GenericBinaryPopupFragment"));
        // The upgrade fails before any purchase sheet is opened.
        assertNull(PlayStoreStandIn.openFlowSku());
    }

    @Test
    public void unansweredRegistrationTimesOutAndUnpaidStaysUnpaid() throws Exception {
        signedIn(0, -1, 0);
        Premium_Activity premium = openConfirmed(0, 0, 0);
        premium.findViewById(R.id.premium4_LinearLayout).performClick();
        premium.findViewById(R.id.subscribe_Button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("tier4", PlayStoreStandIn.openFlowSku());
        PlayStoreStandIn.completeOpenFlow("GPA.2", "token-2");
        // The registration is sent and then left without an answer.
        server.expect(86);

        // ten tries, 1 s then every 2 s, then the session gives up
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // Advancing 25 s of looper time runs the whole retry schedule without waiting in real
        // time, after which the session gives up and shows its popup.
        assertEquals("No answer", dialogTitle(premium, "GenericBinaryPopupFragment"));

        // the server answers late: payment not received, offer the store's subscriptions page
        server.reply('Q', 0, 0, 0, 0, 0);
        // A 'Q' arriving after the session has given up still produces a result dialog, stored in
        // serverResultDialog.
        await(() -> premium.serverResultDialog != null);
        assertEquals("Payment not received", dialogTitle(premium, "GenericBinaryDialog"));
        ((AlertDialog) premium.serverResultDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of the "Payment not received" dialog starts an ACTION_VIEW intent
        // for the Google Play subscriptions page, which Robolectric records instead of launching.
        Intent play = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().startsWith("https://play.google.com/store/account/subscriptions?"));
        // a purchase recorded by the store alone does not make the account paid
        assertEquals("Current plan: Free", text(premium, R.id.currentTier_TextView));
        assertFalse(TierState.getInstance().isPremium());
        // The late result is still followed by a new sync, which the test reads but never answers.
        server.expect('U');
    }

    @Test
    public void withoutTierDataTheScreenCloses() {
        // No signedIn call, and forget has cleared TierState, so the screen has no tier data and
        // finishes during setup even though the e-mail from signedInAs is set.
        Premium_Activity premium = Robolectric.buildActivity(Premium_Activity.class).setup().get();
        assertTrue(premium.isFinishing());
    }
}
