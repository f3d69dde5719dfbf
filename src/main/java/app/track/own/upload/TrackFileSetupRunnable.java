/*
 * Runs on the UI thread after a successful load. It reveals the map, redraws the track as a
 * polyline, zooms to it, and prefills the form from the file name and the track's totals. It also
 * picks a difficulty from the distance and queues a country lookup for the first point before
 * hiding the progress indicator.
 */
package app.track.own.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.mapbox.api.geocoding.v5.MapboxGeocoding;
import app.map2.CountryLookupCallback;
import app.map2.LatLngPoint;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;

import tracking.EncodedTrack;
import tracking.TrackPoint;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class TrackFileSetupRunnable implements Runnable {
    public final Intent intent;
    public final AddTrackFragment fragment;

    public TrackFileSetupRunnable(final AddTrackFragment fragment, final Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        final Intent intent = this.intent;
        final EncodedTrack uploader = fragment.uploader;
        fragment.mapContainer.setVisibility(View.VISIBLE);
        final MapOverlayController map = fragment.mapHelper.map;
        if (map != null) {
            // Clearing first removes the polyline of a previously picked file.
            map.clearTrack();
        }
        final ArrayList<LatLngPoint> latLng = new ArrayList<LatLngPoint>();
        for (final TrackPoint trackPoint : uploader.points) {
            latLng.add(new LatLngPoint(trackPoint.latitude, trackPoint.longitude));
        }
        fragment.mapHelper.addPolylines(fragment.context, latLng);
        final MapViewHelper mapHelper = fragment.mapHelper;
        final MapOverlayController overlay = mapHelper.map;
        if (overlay != null) {
            // This is set before zoomToTrack so the fit uses the small padding.
            overlay.fitPaddingFactor = 0.01f;
        }
        mapHelper.zoomToTrack();
        final Context context = fragment.context;
        final Uri data = intent.getData();
        String displayName = null;
        // Only content Uris are queried for a display name; other schemes fall through to the
        // path-based name.
        if (data.getScheme().equals("content")) {
            final Cursor query = context.getContentResolver().query(data, null, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        displayName = query.getString(query.getColumnIndex("_display_name"));
                    }
                } finally {
                    query.close();
                }
            }
        }
        String name;
        if (displayName != null) {
            final int dot = displayName.indexOf(46);
            // Everything from the first dot is cut and underscores become spaces: "my_ride.v2.gpx"
            // becomes "my ride".
            name = (dot != -1 ? displayName.substring(0, dot) : displayName).replace("_", " ");
            // Insert spaces at lower/upper-case and letter/digit boundaries
            int start = 0;
            boolean unchanged = true;
            int end;
            // Each pass scans from start and inserts one space at the first lower-to-upper,
            // lower-to-digit or digit-to-upper boundary. A pass with no insertion ends the loop.
            // Example: "myRide2023Final" becomes "my Ride 2023 Final", while digit-to-lowercase
            // pairs such as "2x" stay joined.
            do {
                end = name.length() - 1;
                int i = start;
                while (i < end) {
                    final char current = name.charAt(i);
                    final int next = i + 1;
                    final char following = name.charAt(next);
                    if (Character.isLetter(current) && Character.isLowerCase(current) && Character.isLetter(following)
                            && Character.isUpperCase(following)
                            || Character.isLetter(current) && Character.isLowerCase(current) && Character.isDigit(following)
                            || Character.isDigit(current) && Character.isLetter(following)
                            && Character.isUpperCase(following)) {
                        name = name.substring(0, next) + " " + name.substring(next);
                        // Scanning resumes after the inserted space and the character that
                        // followed it, so that pair is not tested again.
                        start = i + 3;
                        unchanged = false;
                        break;
                    }
                    i = next;
                    unchanged = true;
                }
            } while (start < end && !unchanged);
        } else {
            // The fallback name is the last path segment with its extension kept: a path ending
            // "/tracks/ride.gpx" gives "ride.gpx".
            name = data.getPath();
            final int lastIndex = name.lastIndexOf(47);
            if (lastIndex != -1) {
                name = name.substring(lastIndex + 1);
            }
        }
        // On both branches the prefilled name is capped at 48 characters.
        name = name.substring(0, Math.min(name.length(), 48));
        fragment.nameEdit.setText(name);
        // %.0f shows a whole number with no decimals, so 12345.6 appears as 12346.
        fragment.distanceEdit.setText(String.format("%.0f", Double.valueOf(fragment.uploader.totalDistance)));
        fragment.cegEdit.setText(String.format("%.0f", Double.valueOf(fragment.uploader.ascent)));
        fragment.celEdit.setText(String.format("%.0f", Double.valueOf(fragment.uploader.descent)));
        final double totalDistance = fragment.uploader.totalDistance;
        // Difficulty comes from distance alone, with both pins on the same index. For example,
        // 30000.0 falls in [20000, 45000) and gives index 1, and 100000 or more gives index 4.
        if (totalDistance < 20000.0) {
            fragment.difficultyBar.setRangePinsByIndices(0, 0);
        } else if (totalDistance < 45000.0) {
            fragment.difficultyBar.setRangePinsByIndices(1, 1);
        } else if (totalDistance < 70000.0) {
            fragment.difficultyBar.setRangePinsByIndices(2, 2);
        } else if (totalDistance < 100000.0) {
            fragment.difficultyBar.setRangePinsByIndices(3, 3);
        } else {
            fragment.difficultyBar.setRangePinsByIndices(4, 4);
        }
        // This reads the first point, so the loaded track must have at least one point here.
        final float latitude = (float) fragment.uploader.points.get(0).latitude;
        final float longitude = (float) fragment.uploader.points.get(0).longitude;
        final GeocodeCallback geocodeCallback = new GeocodeCallback(fragment);
        try {
            final MapboxGeocoding.Builder builder = MapboxGeocoding.builder();
            builder.baseUrl("https://api.mapbox.com");
            builder.mode("mapbox.places");
            final String accessToken = Mapbox.getAccessToken();
            // Without an access token this throws; the catch below records the error and no lookup
            // is queued.
            Objects.requireNonNull(accessToken, "Null accessToken");
            builder.accessToken(accessToken);
            // Point.fromLngLat takes the longitude first.
            final Point point = Point.fromLngLat(longitude, latitude);
            builder.query(point);
            builder.geocodingTypes("country");
            final MapboxGeocoding geocoding = builder.build();
            final CountryLookupCallback mapboxCallback = new CountryLookupCallback(geocodeCallback);
            // enqueueCall runs the lookup asynchronously, so GeocodeCallback's result arrives
            // after the progress indicator below is already hidden.
            geocoding.enqueueCall(mapboxCallback);
        } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
        fragment.dismissProgress();
    }
}
