/*
 * Checks that EncodedTrack reads GPX text into points with distance and climb totals, and that the
 * bytes encode() writes decode back to the same track. Each test writes its GPX to a temporary
 * file and loads it through a file Uri.
 */
package tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncodedTrackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fails the test unless loadFromUri accepts the file, so each test works only on a track that
     * loaded.
     */
    private EncodedTrack load(String gpx) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        EncodedTrack track = new EncodedTrack();
        assertTrue(track.loadFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
        return track;
    }

    @Test
    public void gpxFileGivesPointsDistanceAndClimb() throws Exception {
        EncodedTrack track = load("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"38.70\" lon=\"-9.14\"><ele>100</ele></trkpt>"
                // a point whose latitude is no number is left out
                + "<trkpt lat=\"north\" lon=\"-9.14\"><ele>500</ele></trkpt>"
                + "<trkpt lat=\"38.71\" lon=\"-9.14\"><ele>120</ele></trkpt>"
                + "<trkpt lat=\"38.72\" lon=\"-9.14\"><ele>110</ele></trkpt>"
                + "</trkseg></trk></gpx>");
        // Of the four trkpt elements, the one whose lat is "north" is dropped, which leaves three.
        assertEquals(3, track.points.size());
        assertEquals(-9.14, track.points.get(2).longitude, 0);
        // a hundredth of a degree of latitude is about 1112 m
        assertEquals(2224, track.totalDistance, 5);
        // The ascent is 100 to 120, which is 20; the descent is 120 to 110, which is 10.
        assertEquals(20, track.ascent, 1e-9);
        assertEquals(10, track.descent, 1e-9);
        // the first point seeds the climb and the altitude range, not the average
        assertEquals(100, track.minAltitude, 1e-9);
        assertEquals(120, track.maxAltitude, 1e-9);
        // (120 + 110) / 2 = 115, while 100 still counts as the minimum.
        assertEquals(115, track.avgAltitude, 1e-9);
    }

    @Test
    public void encodedTrackDecodesBack() throws Exception {
        // The rtept is kept as well, since four points decode: 900, 1000, 800, 900 give an ascent
        // of 100 + 100 and a descent of 200, between 800 and 1000.
        EncodedTrack track = load("<gpx><rte><rtept lat=\"45.5\" lon=\"7.25\"><ele>900</ele></rtept></rte><trk><trkseg>"
                + "<trkpt lat=\"45.51\" lon=\"7.25\"><ele>1000</ele></trkpt>"
                + "<trkpt lat=\"45.52\" lon=\"7.26\"><ele>800</ele></trkpt>"
                + "<trkpt lat=\"45.53\" lon=\"7.26\"><ele>900</ele></trkpt>"
                + "</trkseg></trk></gpx>");
        byte[] bytes = track.encode();
        // The length is 21 bytes plus 9 for each of the four points, 57 in all.
        assertEquals(21 + 4 * 9, bytes.length);

        EncodedTrack decoded = new EncodedTrack();
        assertTrue(decoded.decode(bytes));
        // The loaded distance is cut to a whole number before it is compared with the decoded one.
        assertEquals((int) track.totalDistance, decoded.totalDistance, 0);
        assertEquals(200, decoded.ascent, 0);
        assertEquals(200, decoded.descent, 0);
        assertEquals(800, decoded.minAltitude, 0);
        assertEquals(1000, decoded.maxAltitude, 0);
        assertEquals(4, decoded.points.size());
        assertEquals(45.52, decoded.points.get(2).latitude, 1e-5);
        assertEquals(7.26, decoded.points.get(3).longitude, 1e-5);
        assertEquals(800, decoded.points.get(2).altitude, 1);
        assertEquals(900, decoded.points.get(3).altitude, 1);
        assertEquals(0, decoded.labels.size());

        // Setting byte 4 to 2, or keeping only the first 25 bytes, each makes decode return false.
        bytes[4] = 2;
        assertFalse(new EncodedTrack().decode(bytes));
        assertFalse(new EncodedTrack().decode(java.util.Arrays.copyOf(bytes, 25)));
    }
}
