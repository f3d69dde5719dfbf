/*
 * Robolectric tests of the onboarding pager and of the splash screen that routes to it. The
 * helpers find the current page's fragment by its pager tag, click a button on it and idle the
 * looper, or answer the legal dialog. The tests check page positions, the outcomes of the
 * permission and legal answers, and the bit mask of viewed pages kept in the "viewedBoardScreens"
 * preference. Launching the splash at the end shows which screen it opens next: onboarding while
 * that mask still lacks pages, the main menu once it does not.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the activity writes to; the tests read the mask and the legal flag back
     * from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    /** The page the pager shows (its fragment is tagged by the pager's id and position). */
    private static View page(OnBoarding_Activity onboarding) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this finds the fragment of the page now shown.
        String tag = "android:switcher:" + onboarding.pager.getId() + ":" + onboarding.pager.getCurrentItem();
        return onboarding.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void click(OnBoarding_Activity onboarding, int id) {
        page(onboarding).findViewById(id).performClick();
        // Idling the main looper lets page changes and posted work finish before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void answerLegal(OnBoarding_Activity onboarding, int button) {
        // Next on the legal page opens the confirm dialog tagged GenericBinaryPopupFragment, whose
        // AlertDialog button is then clicked directly.
        click(onboarding, R.id.next_Button);
        DialogFragment dialog = (DialogFragment) onboarding.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent launchSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashScreen_Activity.class, launch).setup().get();
        long now = SystemClock.uptimeMillis();
        // A touch at (100, 300) on the splash makes it start its next activity, which is returned
        // for the caller to check.
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunWalksWelcomeFeaturesPermissionsAndLegalThenOpensTheMainMenu() {
        OnBoarding_Activity onboarding = Robolectric.buildActivity(OnBoarding_Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(onboarding);
        // A first run has five pages; choices.get(2) is the bit that gets recorded for the feature
        // page at position 2.
        assertEquals(5, onboarding.pagerAdapter.getCount());
        int feature = onboarding.pagerAdapter.choices.get(2);

        click(onboarding, R.id.getStarted_Button);
        assertEquals(1, onboarding.pager.getCurrentItem());
        click(onboarding, R.id.next_Button);
        click(onboarding, R.id.next_Button);
        click(onboarding, R.id.next_Button); // permissions: asks for storage, the user allows
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Granting the storage request moves the pager on to page 4, the legal page.
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(4, onboarding.pager.getCurrentItem());

        click(onboarding, R.id.readEULA_Button);
        // whatToRead is 1 for the EULA button and 2 for the privacy policy button.
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("whatToRead", 0));
        click(onboarding, R.id.readPP_Button);
        assertEquals(2, shadow.getNextStartedActivity().getIntExtra("whatToRead", 0));
        answerLegal(onboarding, DialogInterface.BUTTON_POSITIVE);

        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainMenu_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        assertTrue(prefs.getBoolean("lapp", false));
        // Once the terms are accepted, the mask holds bits 1 and 256, the shown feature's bit,
        // 65536 and 131072.
        assertEquals(1 | 256 | feature | 65536 | 131072, prefs.getInt("viewedBoardScreens", 0));
        // two feature pages are still unseen, so the next start brings onboarding back
        assertEquals(OnBoarding_Activity.class.getName(), launchSplash().getComponent().getClassName());
    }

    @Test
    public void secondRunShowsTheTwoUnseenPagesThenTheSplashOpensTheMainMenu() {
        // The preset mask 0x30301 marks the first run's pages with 512 as the feature bit, which
        // leaves two pages unseen.
        prefs.edit().putInt("viewedBoardScreens", 1 | 256 | 512 | 65536 | 131072).commit();
        OnBoarding_Activity onboarding = Robolectric.buildActivity(OnBoarding_Activity.class).setup().get();
        assertEquals(2, onboarding.pagerAdapter.getCount());
        // The first of the two pages has no previous button.
        assertEquals(View.GONE, page(onboarding).findViewById(R.id.previous_Button).getVisibility());

        click(onboarding, R.id.next_Button);
        // On the last page the next button carries the continue label.
        assertEquals(app.getString(R.string.onboarding_button_continue),
                ((Button) page(onboarding).findViewById(R.id.next_Button)).getText().toString());
        click(onboarding, R.id.next_Button);

        assertEquals(MainMenu_Activity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        // 0x30F01 is the preset 0x30301 with 0x400 and 0x800 added for the two pages just shown.
        assertEquals(0x30F01, prefs.getInt("viewedBoardScreens", 0));
        assertEquals(MainMenu_Activity.class.getName(), launchSplash().getComponent().getClassName());
    }

    @Test
    public void backStepsOnePageAndRefusalsKeepThePage() {
        OnBoarding_Activity onboarding = Robolectric.buildActivity(OnBoarding_Activity.class).setup().get();
        click(onboarding, R.id.getStarted_Button);
        // Back on page 1 returns to page 0 rather than leaving the screen.
        onboarding.onBackPressed();
        assertEquals(0, onboarding.pager.getCurrentItem());
        click(onboarding, R.id.getStarted_Button);
        click(onboarding, R.id.previous_Button);
        assertEquals(0, onboarding.pager.getCurrentItem());
        click(onboarding, R.id.getStarted_Button);
        click(onboarding, R.id.next_Button);
        click(onboarding, R.id.next_Button);

        // storage permission denied: a notice, and the permissions page stays
        click(onboarding, R.id.next_Button);
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denial brings a toast and keeps the pager on page 3, the permissions page.
        assertEquals(app.getString(R.string.permission_external_write), ShadowToast.getTextOfLatestToast());
        assertEquals(3, onboarding.pager.getCurrentItem());
        // granted later in the settings: next goes on without asking
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already held, next moves on to the legal page without a new request.
        click(onboarding, R.id.next_Button);
        assertEquals(4, onboarding.pager.getCurrentItem());

        // declining the legal terms: a notice, nothing stored, still on the legal page
        answerLegal(onboarding, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.lapp_must_agree), ShadowToast.getTextOfLatestToast());
        assertEquals(4, onboarding.pager.getCurrentItem());
        assertFalse(prefs.contains("lapp"));
        assertFalse(onboarding.isFinishing());
    }
}
