/*
 * Opens TrackInfo_Activity from an intent with the listed name, distance and elevation figures,
 * and checks what it builds from a track saved in CacheDatabase. It shows each figure next to the
 * one computed from the line, draws the track and start sources on the map, and builds an altitude
 * chart. For isRace false it reads raceDao, for isRace true trackDao; when no path is found it
 * shows a toast and closes.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TracksFixtures.text;

import android.content.Intent;
import android.view.View;

import app.cache.CacheDatabase;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.privevex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoActivityTest {

    /**
     * The reset runs before as well as after each test, so saved tracks left by another test class
     * cannot change what this one reads.
     */
    @Before
    @After
    public void dropSavedState() throws Exception {
        TracksFixtures.reset();
    }

    private static TrackInfo_Activity show(boolean race, long id) {
        // The extras give the listed figures: 2200 m distance, 100 m gain and 0 m loss.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackInfo_Activity.class)
                .putExtra("isRace", race).putExtra("id", id).putExtra("name", "Loop")
                .putExtra("distance", 2200).putExtra("ceg", 100).putExtra("cel", 0);
        TrackInfo_Activity activity = Robolectric.buildActivity(TrackInfo_Activity.class, intent).setup().get();
        // Lets posted work such as loading the saved track and filling the chart run before the
        // assertions.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aSavedTrackShowsItsLineFiguresAndAltitudeProfile() throws Exception {
        // A non-race track with id 12 is saved through raceDao, the DAO this screen reads when
        // isRace is false.
        CacheDatabase.getDatabase(RuntimeEnvironment.getApplication()).raceDao()
                .insert(new TimedBlob(12, TracksFixtures.encodedTrack(), System.currentTimeMillis()));
        TrackInfo_Activity activity = show(false, 12);
        View root = activity.getWindow().getDecorView();
        assertEquals("Loop", text(root, R.id.name_TextView));
        // the listed figure, then the one computed from the line
        assertEquals("2200m (2223m)", text(root, R.id.distance_TextView));
        assertEquals("100m (100m)", text(root, R.id.ceg_TextView));
        // The loss extra is 0, yet 50 m is shown, so this figure is taken from the line and not
        // from the intent.
        assertEquals("50 m", text(root, R.id.cel_TextView));
        // Both map sources exist only once the saved line has been decoded and drawn.
        assertNotNull(activity.mapController.map.styleManager.getSource("track-source"));
        assertNotNull(activity.mapController.map.styleManager.getSource("start-source"));

        // altitude over the distance run, on an axis at least 1000 m high that does not go below 0
        LineChart chart = activity.findViewById(R.id.altitude_LineChart);
        // One data set with one entry per track point, where x is the distance covered and y the
        // altitude.
        ILineDataSet profile = chart.getData().getDataSets().get(0);
        assertEquals(3, profile.getEntryCount());
        Entry last = profile.getEntryForIndex(2);
        // 2224 within 5 m matches the line length shown as 2223m; the last point is at 150 m
        // altitude.
        assertEquals(2224, last.getX(), 5);
        assertEquals(150, last.getY(), 1);
        assertEquals(0, chart.getAxisLeft().getAxisMinimum(), 0);
        // With 150 m as the highest point, the axis still runs from 0 to 1000 m.
        assertEquals(1000, chart.getAxisLeft().getAxisMaximum(), 0);
    }

    @Test
    public void racesAreLookedUpApartAndAMissingPathClosesTheScreen() throws Exception {
        // a track saved under id 5 is no race 5
        CacheDatabase.getDatabase(RuntimeEnvironment.getApplication()).raceDao()
                .insert(new TimedBlob(5, TracksFixtures.encodedTrack(), System.currentTimeMillis()));
        // Only raceDao holds id 5 here, and a race is looked up through trackDao, so the screen
        // finds no path.
        TrackInfo_Activity missing = show(true, 5);
        assertEquals(missing.getString(R.string.training_load_file_error), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        CacheDatabase.getDatabase(RuntimeEnvironment.getApplication()).trackDao()
                .insert(new BinaryRecord(5, TracksFixtures.encodedTrack(), System.currentTimeMillis()));
        // Once trackDao holds id 5, the same race opens and its distance is computed from that
        // line.
        TrackInfo_Activity race = show(true, 5);
        assertTrue(!race.isFinishing());
        assertEquals("2200m (2223m)", text(race.getWindow().getDecorView(), R.id.distance_TextView));
    }
}
