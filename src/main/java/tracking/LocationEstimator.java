/*
 * Estimates the current position between location fixes by dead reckoning from the last fix's
 * speed and heading. update takes each fix with its speed in km/h and its time in ms. It resets
 * all state when fixes are more than 10 s apart or the speed is outside 2–25 km/h; otherwise it
 * derives a velocity in degrees per hour. estimatePosition extrapolates from the last fix and,
 * within 5 s of an estimate taken at a fix, blends that older estimate in. update calls
 * estimatePosition before replacing the fix, so the estimate made just before each fix becomes the
 * previous estimate.
 */
package tracking;

public class LocationEstimator {
    public double latitude = 0.0;
    public double longitude = 0.0;
    public double prevLatEstimate = 0;
    public double prevLonEstimate = 0;
    public double estLatitude = 0;
    public double estLongitude = 0;
    /**
     * velocityX is the northward (latitude) component and velocityY the eastward one, both in
     * degrees per hour.
     */
    public double velocityX = 0;
    public double velocityY = 0;
    public double prevVelocityX = 0;
    public double prevVelocityY = 0;
    /**
     * Bearing in radians, clockwise from north, smoothed across successive fixes.
     */
    public double heading = 0;
    public long lastTime = 0;
    public long prevTime = 0;
    public boolean hasFix = false;
    public boolean hasEstimate = false;
    public boolean estimateValid = false;

    public void update(double aLatitude, double aLongitude, double aSpeedKmh, long aTime) {
        double dt;

        dt = aTime - lastTime;

        // Writing !(speed > 2) instead of speed <= 2 also rejects a NaN speed. A rejected fix is
        // still stored as the new reference, so the next fix measures its time gap and direction
        // from it.
        if ((dt > 10000) || !(aSpeedKmh > 2) || !(aSpeedKmh < 25)) {
            hasFix = false;
            hasEstimate = false;
            estimateValid = false;

            latitude = aLatitude;
            longitude = aLongitude;
            lastTime = aTime;

            return;
        }

        // Runs before latitude, longitude and lastTime change, so it computes where the old fix
        // predicted the position would be at aTime.
        estimatePosition(aTime);

        if (hasEstimate) {
            prevLatEstimate = estLatitude;
            prevLonEstimate = estLongitude;
            prevVelocityX = velocityX;
            prevVelocityY = velocityY;
            prevTime = aTime;
            estimateValid = true;
        }
        else {
            estimateValid = false;
        }

        // Initial bearing from the previous fix to this one, using the spherical forward-azimuth
        // formula.
        double dLon = Math.toRadians(aLongitude - longitude);
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(aLatitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double directionOfTravel = Math.atan2(y, x); // Radians
        // Vector average that weights the new direction 0.75 and the old heading 0.25; averaging
        // sines and cosines avoids wrap-around at ±π. Example: a new direction of 10° and an old
        // heading of 350° blend to about 5°, where a plain weighted average would give 95°.
        if (hasEstimate) {
            double sinComponent = Math.sin(directionOfTravel) * 0.75;
            sinComponent = sinComponent + (Math.sin(heading) * 0.25);
            double cosComponent = Math.cos(directionOfTravel) * 0.75;
            cosComponent = cosComponent + (Math.cos(heading) * 0.25);
            directionOfTravel = Math.atan2(sinComponent, cosComponent);
        }
        heading = directionOfTravel;

        // Example: 20 km/h gives 0.009*20 ≈ 0.18 degrees per hour.
        double distanceOfTravel = 0.008999280057595392 * aSpeedKmh; // Degrees of latitude per hour (111.12 km per degree)
        velocityX = distanceOfTravel * Math.cos(directionOfTravel);
        velocityY = distanceOfTravel * Math.sin(directionOfTravel);

        hasFix = true;
        
        latitude = aLatitude;
        longitude = aLongitude;
        lastTime = aTime;
    }

    /**
     * Returns false and marks no estimate when there is no fix or the last fix is more than 10 s
     * old; otherwise it fills estLatitude and estLongitude for time aTime in ms.
     */
    public boolean estimatePosition(long aTime) {
        double dt;

        if (!hasFix) {
            hasEstimate = false;
            estimateValid = false;
            return false;
        }

        dt = aTime - lastTime;
        if (dt > 10000) {
            hasEstimate = false;
            estimateValid = false;
            return false;
        }

        long timeSpan = aTime - prevTime;

        if ((timeSpan <= 5000) && estimateValid) {
            // Interpolate using the current and previous estimates

            dt = dt / 3600000.0;

            // Fraction of the 5 s window that has passed since the previous estimate: at 2000 ms
            // it is 0.4, so the result is 40% fresh extrapolation from the last fix and 60%
            // continuation of the previous estimate.
            double span5 = timeSpan;
            span5 = span5 / 5000.0;

            double est1lat = latitude + (velocityX * dt);

            double tihours = timeSpan;
            tihours = tihours / 3600000.0;

            double est2lat = prevLatEstimate + (prevVelocityX * tihours);

            estLatitude = (est1lat * span5) + (est2lat * (1 - span5));

            // Eastward degrees are divided by the cosine of the mean latitude, because a degree of
            // longitude shrinks toward the poles.
            double est1lon = longitude + ((velocityY * dt) / Math.cos(Math.toRadians((latitude + estLatitude) / 2.0)));
            double est2lon = prevLonEstimate + ((prevVelocityY * tihours) / Math.cos(Math.toRadians((prevLatEstimate + estLatitude) / 2.0)));

            estLongitude = (est1lon * span5) + (est2lon * (1 - span5));
        }
        else {
            double span;

            // dt is at most 10000 here, since larger gaps returned earlier. Example: 9000 ms after
            // the fix, span is 0.4, so only 60% of the velocity is applied.
            if (dt < 5000) {
                span = 0;
            }
            else {
                // After 5 seconds, fade out the extrapolation over the following 10 seconds.
                span = ((double)dt - 5000) / 10000.0; // Factor between 0 and 0.5.
            }

            dt = dt / 3600000.0;

            // These are positions estimated using velocities from the most recent fix. In case a new fix hasn't been reported.

            estLatitude = latitude + (velocityX * (1 - span) * dt);
            estLongitude = longitude + ((velocityY * (1 - span) * dt) / Math.cos(Math.toRadians((latitude + estLatitude) / 2.0)));
        }

        hasEstimate = true;

        return true;
    }
}
