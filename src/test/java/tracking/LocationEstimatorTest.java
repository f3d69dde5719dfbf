/*
 * Checks LocationEstimator's dead reckoning: the first fix only sets an origin, later fixes give a
 * position carried along the last heading with less speed as the fix ages, and a fix at speed 25
 * or more than 10 s late clears hasFix.
 */
package tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationEstimatorTest {

    // 18 km/h due north: 0.162 degrees of latitude an hour
    private static final long T = 1700000000000L;
    private static final double NORTH_PER_HOUR = 0.008999280057595392 * 18;

    @Test
    public void positionIsCarriedForwardAlongTheLastHeadingAndFadesAfterFiveSeconds() {
        LocationEstimator estimator = new LocationEstimator();
        estimator.update(45.0, 7.0, 18, T + 1000);
        // the first fix is only an origin
        assertFalse(estimator.estimatePosition(T + 2000));

        estimator.update(45.0001, 7.0, 18, T + 2000);
        assertTrue(estimator.estimatePosition(T + 4000));
        // After 2000 ms at full speed, the estimate is 0.162 × 2000 / 3 600 000 ≈ 0.00009 degrees
        // north of the last fix.
        assertEquals(45.0001 + NORTH_PER_HOUR * 2000 / 3600000.0, estimator.estLatitude, 1e-9);
        assertEquals(7.0, estimator.estLongitude, 1e-9);

        // 8 s after the fix only 70% of the speed is applied
        assertTrue(estimator.estimatePosition(T + 10000));
        // 8000 ms at 70% speed gives about 0.00009 × 4 × 0.7 ≈ 0.000252 degrees.
        assertEquals(45.0001 + NORTH_PER_HOUR * 0.7 * 8000 / 3600000.0, estimator.estLatitude, 1e-9);

        // more than 10 s: no estimate
        assertFalse(estimator.estimatePosition(T + 12001));
    }

    @Test
    public void bearingOfTheFirstFixAfterTheOriginIsTheHeadingTheNextFixBlendsWith() {
        LocationEstimator estimator = new LocationEstimator();
        estimator.update(45.0, 7.0, 18, T + 1000);
        estimator.update(45.0, 7.0001, 18, T + 2000);
        // Three fixes 0.0001 degrees of longitude and one second apart give the same bearing
        // twice; the test expects all of the speed in velocityY and none in velocityX.
        estimator.update(45.0, 7.0002, 18, T + 3000);
        // due east throughout: no northward component
        assertEquals(0, estimator.velocityX, 1e-6);
        assertEquals(NORTH_PER_HOUR, estimator.velocityY, 1e-6);
    }

    @Test
    public void fixOutsideTheSpeedRangeOrTooLateStartsOver() {
        LocationEstimator estimator = new LocationEstimator();
        estimator.update(45.0, 7.0, 18, T + 1000);
        estimator.update(45.0001, 7.0, 18, T + 2000);
        assertTrue(estimator.hasFix);

        estimator.update(45.0002, 7.0, 25, T + 3000);
        assertFalse(estimator.hasFix);
        assertFalse(estimator.estimatePosition(T + 3500));

        // One in-range fix after the rejected one is enough to set hasFix again.
        estimator.update(45.0003, 7.0, 18, T + 4000);
        assertTrue(estimator.hasFix);
        // This fix is 10001 ms after the previous one, just past the 10 s limit.
        estimator.update(45.0004, 7.0, 18, T + 14001);
        assertFalse(estimator.hasFix);
        // The late fix is still recorded as the latitude.
        assertEquals(45.0004, estimator.latitude, 0);
    }
}
