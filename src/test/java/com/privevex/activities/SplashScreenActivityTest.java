/*
 * Launches SplashScreen_Activity as the launcher would and advances the main looper: nothing
 * starts at once, the animation is past its first phase after 1 s, and by 11 s the screen has
 * started OnBoarding_Activity and is finishing, as expected on a first start with empty app data.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// instrumented so that the animation's clock is the one the looper advances
@Config(instrumentedPackages = {"com.privevex.activities", "app.activities.handlers"})
public class SplashScreenActivityTest {

    @Test
    public void firstStartBouncesThenRoutesToOnboarding() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen_Activity splash = Robolectric.buildActivity(SplashScreen_Activity.class, launch).setup().get();
        // Right after setup nothing has been started yet; routing waits for the animation.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // After one second of looper time the animation has moved past phase 0.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.phase > 0);
        // Ten more seconds let the animation finish and routing happen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnBoarding_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
