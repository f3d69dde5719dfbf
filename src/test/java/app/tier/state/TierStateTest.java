/*
 * Robolectric tests for TierState as built by TierStateManager.updateTier from a tier code, level,
 * expiry in seconds and free slot count. TierState.instance and ServerClock.timeOffset are static,
 * so forget resets both after each test to keep tests independent. Expiry is judged against the
 * phone clock shifted by ServerClock.timeOffset. Listeners get tier changes through a Handler, so
 * the main looper must be idled before counting.
 */
package app.tier.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.ServerClock;

@RunWith(RobolectricTestRunner.class)
public class TierStateTest {

    /**
     * Seconds, matching the expiry values passed to updateTier.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @After
    public void forget() {
        // Without this reset a later test would start from the singleton this test left behind.
        TierState.instance = null;
        ServerClock.timeOffset = 0;
    }

    private static TierState tier(int tier, int level, long expiry, int slots) {
        // Clearing the instance first makes each call start from nothing instead of updating the
        // previous test's state.
        TierState.instance = null;
        TierStateManager.getInstance().updateTier(tier, level, expiry, slots);
        return TierState.getInstance();
    }

    @Test
    public void paidTierHoldsUntilExpiryByServerTime() {
        TierState state = tier(19, 3, NOW + 60, 0);
        assertTrue(state.isPremium());
        assertFalse(state.isExpired());
        assertEquals(19, state.getRawTier());
        assertEquals("tier3", state.getTierName());
        // Tier 19 at level 3 is named "tier3" and allows a limit of 2.
        assertEquals(2, state.getCurrentTierLimit());

        // the server's clock, not the phone's, decides: two minutes ahead and the plan has run out
        ServerClock.timeOffset = 120;
        // With the server clock 120 s ahead, an expiry 60 s away is already past, so every getter
        // falls back to the free values.
        assertFalse(state.isPremium());
        assertTrue(state.isExpired());
        assertEquals(0, state.getRawTier());
        assertEquals(0, state.getEffectiveTier());
        assertEquals("", state.getTierName());
        assertEquals(1, state.getCurrentTierLimit());
    }

    @Test
    public void onlyPremiumCodesAndVipArePaid() {
        // Codes 16 and 48 are not premium and 47 is, at the same level and expiry.
        assertFalse(tier(16, 1, NOW + 3600, 0).isPremium());
        assertFalse(tier(48, 1, NOW + 3600, 0).isPremium());
        assertTrue(tier(47, 1, NOW + 3600, 0).isPremium());

        // VIP never expires, whatever expiry the server sent
        TierState vip = tier(255, 7, NOW - 3600, 0);
        assertTrue(vip.isPremium());
        assertFalse(vip.isExpired());
        // VIP code 255 has its expiry replaced by Long.MAX_VALUE, so the past expiry passed in is
        // ignored.
        assertEquals(Long.MAX_VALUE, vip.expiry);
        assertEquals(255, vip.getEffectiveTier());

        // a trial (level 0) is premium but still counts as expired, so ads stay
        TierState trial = tier(17, 0, NOW + 3600, 0);
        // Level 0 is a trial: isPremium is true while isExpired also holds.
        assertTrue(trial.isPremium());
        assertTrue(trial.isExpired());
    }

    @Test
    public void freeSlotsGiveFreeLimitsWithoutMakingTheAccountPaid() {
        // Code 0 at level -1 with no slots has no subscription and interval 0.
        TierState none = tier(0, -1, 0, 0);
        assertFalse(none.hasActiveSubscription());
        assertEquals(0, none.getCurrentTierInterval());

        // 600 free slots make hasActiveSubscription true without premium, and they give limit 1,
        // interval 1 and duration 0.
        TierState slots = tier(0, -1, 0, 600);
        assertTrue(slots.hasActiveSubscription());
        assertFalse(slots.isPremium());
        assertEquals(1, slots.getCurrentTierLimit());
        assertEquals(1, slots.getCurrentTierInterval());
        assertEquals(0, slots.getTierDurationMillis());

        // slots left over from an expired paid plan still count at the free rate
        TierState expired = tier(23, 7, NOW - 60, 600);
        assertEquals(1, expired.getCurrentTierLimit());
        assertEquals(1, expired.getCurrentTierInterval());
    }

    @Test
    public void listenersAreToldOnlyOfRealTierChanges() {
        final int[] told = new int[1];
        TierStateManager.TierListener listener = new TierStateManager.TierListener() {
            @Override public void onSessionUpdated() { }
            @Override public void onTierUpdated() { told[0]++; }
            @Override public void onSignedOut() { }
        };
        tier(18, 2, NOW + 60, 0);
        // The listener is posted to through a main-looper Handler, so each check idles the looper
        // before reading the count.
        TierStateManager.getInstance().addListener(listener, new Handler(Looper.getMainLooper()));
        try {
            // The same tier, level and expiry count as no change and notify nobody.
            TierStateManager.getInstance().updateTierIfChanged(18, 2, NOW + 60);
            ShadowLooper.idleMainLooper();
            assertEquals(0, told[0]);
            // Only the expiry differs here, which is enough to notify the listener once.
            TierStateManager.getInstance().updateTierIfChanged(18, 2, NOW + 3600);
            ShadowLooper.idleMainLooper();
            assertEquals(1, told[0]);
        } finally {
            // The manager is a singleton, so removal in finally keeps this listener from hearing
            // later tests.
            TierStateManager.getInstance().removeListener(listener);
        }
    }
}
