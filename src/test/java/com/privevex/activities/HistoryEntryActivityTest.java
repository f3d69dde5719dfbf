/*
 * Robolectric tests of the history entry screen, opened through HistoryFixtures with a signed-in
 * user and a FakeServer. One test reads the Info tab's totals and watches the calorie figure get
 * recomputed once the server answers the request the screen sends. The other test drives the Map
 * tab's series check boxes, its left and right axis assignment, and the series choice that is
 * saved for the next entry. Fixtures are reset before and after each test so that static
 * preferences and sign-in state start fresh.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.HistoryFixtures.reply;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.friends.tabs.TabPagerAdapter;
import app.history.chart.HistoryEntryInfoFragment;
import app.history.chart.HistoryMapChartFragment;

import com.github.mikephil.charting.components.YAxis;
import com.google.android.material.tabs.TabLayout;
import com.privevex.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import settings.PreferenceStore;
import testsupport.FakeServer;
import testsupport.HistoryFixtures;

@RunWith(RobolectricTestRunner.class)
public class HistoryEntryActivityTest {

    private final FakeServer server = new FakeServer();
    private ActivityController<HistoryEntry_Activity> controller;
    private HistoryEntry_Activity entry;

    /**
     * The FakeServer field initializer can throw a checked exception, and Java then requires every
     * constructor to declare it, hence the empty constructor with throws Exception.
     */
    public HistoryEntryActivityTest() throws Exception {
    }

    @Before
    public void signIn() {
        HistoryFixtures.reset();
        HistoryFixtures.signIn();
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    private void open(boolean heartRate) throws Exception {
        controller = HistoryFixtures.openEntry(heartRate);
        entry = controller.get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private HistoryMapChartFragment chartTab() {
        // Fragment 1 of the pager adapter belongs to the tab labelled Map in the first test; the
        // cast fails if the tab order changes.
        return (HistoryMapChartFragment) ((TabPagerAdapter) ((ViewPager) entry.findViewById(R.id.viewpager)).getAdapter()).fragments.get(1);
    }

    @Test
    public void statsTabShowsTheTotalsAndTheUsersWeightRefinesTheCalories() throws Exception {
        open(true);
        TabLayout tabs = entry.findViewById(R.id.tabs);
        assertEquals("Info", tabs.getTabAt(0).getText().toString());
        assertEquals("Map", tabs.getTabAt(1).getText().toString());

        HistoryEntryInfoFragment info = entry.caloriesFragment;
        assertEquals("01:00:00", text(info.durationView));
        assertEquals("10000 m", text(info.distanceView));
        // 10000 m covered in 01:00:00 gives the 10.0 km/h average.
        assertEquals("10.0 km/h", text(info.averageSpeedView));
        assertEquals("00:30:00", text(info.ascendingTimeView));
        assertEquals("100 m/h", text(info.ascendingSpeedView));
        assertEquals("80 m/h", text(info.verticalSpeedView));
        // (0.9652 * 10 - 0.1362) kcal per kg and hour, for 70 kg until the weight is known
        assertEquals("666 kcal", text(info.energyView));

        // The screen sends a request with id 87 to the server; bytes 1 to 12 of it must match the
        // fixture's KEY.
        byte[] request = server.expect(87);
        assertArrayEquals(HistoryFixtures.KEY, Arrays.copyOfRange(request, 1, 13));
        // After this reply the energy is recomputed, and 761 is what the 9.5158 kcal per kg and
        // hour rate gives for 80 kg over the hour, in place of 666 for 70 kg.
        reply(server, 82, 80 - 39);
        assertEquals("761 kcal", text(info.energyView));
    }

    @Test
    public void mapChartTabDrawsTheRouteAndShowsAtMostTwoSeries() throws Exception {
        open(true);
        HistoryMapChartFragment chart = chartTab();
        // The route is drawn as a map style layer, which is looked up by its name.
        assertNotNull(chart.mapHelper.map.styleManager.getLayer("distance-1 km-layer"));
        assertEquals(View.VISIBLE, chart.getView().findViewById(R.id.checks_LinearLayout).getVisibility());
        // After the fixture reset, altitude and speed start out shown and heart rate hidden.
        assertTrue(chart.altitudeSet.isVisible() && chart.speedSet.isVisible());
        assertFalse(chart.heartRateSet.isVisible());

        // a third series pushes out the first chosen, altitude
        chart.heartRateCheckBox.performClick();
        assertFalse(chart.altitudeSet.isVisible());
        assertEquals(YAxis.AxisDependency.LEFT, chart.speedSet.getAxisDependency());
        assertEquals(YAxis.AxisDependency.RIGHT, chart.heartRateSet.getAxisDependency());
        // heart rate axis from 5 below the lowest to the highest beat
        assertEquals(115f, chart.rightAxis.getAxisMinimum(), 0);
        assertEquals(150f, chart.rightAxis.getAxisMaximum(), 0);

        // Unchecking speed leaves only heart rate, which then moves over to the left axis.
        chart.speedCheckBox.performClick();
        assertFalse(chart.speedSet.isVisible());
        assertEquals(YAxis.AxisDependency.LEFT, chart.heartRateSet.getAxisDependency());

        // the choice is kept for the next entry
        controller.pause().stop();
        // Pausing and stopping saves the choice; the static flag is then set false, so
        // loadPreferences must bring true back from storage.
        PreferenceStore.historyHearRateEnabled = false;
        PreferenceStore.loadPreferences(entry);
        assertTrue(PreferenceStore.historyHearRateEnabled);
        assertFalse(PreferenceStore.historySpeedEnabled || PreferenceStore.historyAltitudeEnabled);
    }
}
