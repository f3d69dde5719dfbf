/*
 * Tests the options screen reached through Personal > Options. Each test builds the main menu,
 * answers its startup request and opens the fragment. The first test drags the refresh and
 * relaxed-delay seek bars, reads their labels, presses the three document buttons and checks what
 * lands in the "preferences" SharedPreferences on back. The second stores rates first and checks
 * they come back on the bars.
 */
package app.performance.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {

    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;

    public OptionsFragmentTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Main menu, version up to date, then Personal > Options. */
    private View openOptions() throws Exception {
        menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        server.expect(0);
        server.reply(0, 121, 121, 0, 0, 0, 0, 0x60);
        menu.findViewById(R.id.personal_TextView).performClick();
        // Fragment transactions run on the main looper, so it is idled after each click before the
        // next view or fragment is looked up.
        ShadowLooper.idleMainLooper();
        menu.findViewById(R.id.options_Button).performClick();
        ShadowLooper.idleMainLooper();
        OptionsFragment options = (OptionsFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        return options.getView();
    }

    /** Drags the bar to progress and lets go. */
    private static String drag(View options, int bar, int progress, int label) {
        SeekBar seekBar = options.findViewById(bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        return ((TextView) options.findViewById(label)).getText().toString();
    }

    @Test
    public void seekBarsSetTheRefreshRatesSavedOnBackAndTheDocumentButtonsOpenThem() throws Exception {
        View options = openOptions();
        assertEquals("2.5 seconds", ((TextView) options.findViewById(R.id.athleteRefreshFrequencyCurrent_TextView)).getText().toString());

        assertEquals("7.5 seconds", drag(options, R.id.athleteRefreshFrequency_SeekBar, 24, R.id.athleteRefreshFrequencyCurrent_TextView));
        // Across these tests the stored value and the progress pair as progress = (stored - 1) ×
        // 10. For example, 24 snaps to 20 and is saved as 3, stored 5 shows as 40, and progress 50
        // is saved as 6.
        assertEquals(20, ((SeekBar) options.findViewById(R.id.athleteRefreshFrequency_SeekBar)).getProgress());
        assertEquals("30 seconds", drag(options, R.id.spectatorRefreshFrequency_SeekBar, 50, R.id.spectatorRefreshFrequencyCurrent_TextView));
        assertEquals("50%", drag(options, R.id.athleteRelaxedDelaySeekbar, 50, R.id.athleteRelaxedDelayCurrent));

        int[] buttons = {R.id.button_read_faq, R.id.button_read_eula, R.id.button_read_pp};
        for (int i = 0; i < buttons.length; i++) {
            options.findViewById(buttons[i]).performClick();
            // The buttons, in array order, pass whatToRead 3, 1 and 2.
            assertEquals(new int[] {3, 1, 2}[i], shadowOf(menu).getNextStartedActivity().getIntExtra("whatToRead", 0));
        }

        // Pressing back saves the chosen values, which are then read straight from the
        // "preferences" file.
        menu.onBackPressed();
        SharedPreferences prefs = menu.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("athleteRefreshFrequency", 0));
        assertEquals(6, prefs.getInt("spectatorRefreshFrequency", 0));
        // A delta of 0 demands exact equality, which holds because 0.5 is exact in float.
        assertEquals(0.5f, prefs.getFloat("relaxedDelay", 0), 0f);
    }

    @Test
    public void theFarEndsOfTheBarsGiveMinutesAndStoredRatesComeBack() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the stored rates are in place before openOptions
        // builds the screen.
        prefs.edit().putInt("athleteRefreshFrequency", 5).putInt("spectatorRefreshFrequency", 4).commit();
        View options = openOptions();
        assertEquals(40, ((SeekBar) options.findViewById(R.id.athleteRefreshFrequency_SeekBar)).getProgress());
        assertEquals("15 seconds", ((TextView) options.findViewById(R.id.athleteRefreshFrequencyCurrent_TextView)).getText().toString());
        assertEquals("10 seconds", ((TextView) options.findViewById(R.id.spectatorRefreshFrequencyCurrent_TextView)).getText().toString());

        // Past the seconds range the labels switch to minutes: 80, 90 and 70 give 2.5, 5 and 1
        // minutes, and 0 on the spectator bar gives 2.5 seconds.
        assertEquals("2.5 minutes", drag(options, R.id.athleteRefreshFrequency_SeekBar, 80, R.id.athleteRefreshFrequencyCurrent_TextView));
        assertEquals("5 minutes", drag(options, R.id.athleteRefreshFrequency_SeekBar, 90, R.id.athleteRefreshFrequencyCurrent_TextView));
        assertEquals("1 minutes", drag(options, R.id.spectatorRefreshFrequency_SeekBar, 70, R.id.spectatorRefreshFrequencyCurrent_TextView));
        assertEquals("2.5 seconds", drag(options, R.id.spectatorRefreshFrequency_SeekBar, 0, R.id.spectatorRefreshFrequencyCurrent_TextView));
    }
}
