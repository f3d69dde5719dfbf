/*
 * Checks that TrackInfo_Activity's ad slot depends only on whether the stored tier has expired:
 * with expiry an hour ahead the slot is hidden and empty, with expiry an hour in the past it is
 * shown and holds an AdView.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.privevex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tier.state.TierState;
import app.tier.state.TierStateManager;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoBannerTest {

    @After
    public void forget() {
        // The tier is global singleton state, so it is dropped for the test classes that run next.
        TierState.instance = null;
    }

    private static LinearLayout adPlace(int tier, int level, long expiry) {
        // Dropping the singleton first makes updateTier build a fresh state from these values
        // alone.
        TierState.instance = null;
        TierStateManager.getInstance().updateTier(tier, level, expiry, 0);
        // Only the type, id and name are passed; no saved track is needed for the banner decision.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TrackInfo_Activity.class)
                .putExtra("isRace", false).putExtra("id", 1L).putExtra("name", "Loop");
        TrackInfo_Activity info = Robolectric.buildActivity(TrackInfo_Activity.class, open).setup().get();
        // The slot is read straight after setup, when the banner decision has already been made.
        return info.findViewById(R.id.adPlaceHolder);
    }

    @Test
    public void onlyUnpaidOrExpiredAccountsSeeTheBanner() {
        // Expiry is compared in epoch seconds, so ±3600 is one hour either side of now.
        long now = System.currentTimeMillis() / 1000;
        LinearLayout paid = adPlace(20, 4, now + 3600);
        assertEquals(View.GONE, paid.getVisibility());
        assertEquals(0, paid.getChildCount());

        // The same tier and level, now expired an hour ago, is treated like a free account.
        LinearLayout lapsed = adPlace(20, 4, now - 3600);
        assertEquals(View.VISIBLE, lapsed.getVisibility());
        assertTrue(lapsed.getChildAt(0) instanceof AdView);
    }
}
