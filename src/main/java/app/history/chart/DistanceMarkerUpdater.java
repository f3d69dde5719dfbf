/*
 * Once the map is ready, draws the owner's entries as a polyline, adds a straight line from the
 * first to the last point, places distance labels at regular steps, and then zooms to the whole
 * track. Each entry's speed and distance fields serve as the point's two coordinates, and its
 * heartRate serves as the running distance that the labels divide by 1000 to show km.
 */
package app.history.chart;

import app.map2.LatLngPoint;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import model.parcel.SegmentData;

import java.util.ArrayList;

public final class DistanceMarkerUpdater implements MapViewHelper.MapActionCallback {
    public final HistoryMapChartFragment owner;

    public DistanceMarkerUpdater(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onMapReady() {
        final ArrayList<LatLngPoint> points = new ArrayList<>();
        for (final SegmentData data : owner.entries) {
            points.add(new LatLngPoint(data.speed, data.distance));
        }
        owner.mapHelper.addPolylines(owner.context, points);

        // The entries list must not be empty, or get(0) throws.
        final SegmentData firstEntry = owner.entries.get(0);
        final SegmentData lastEntry = owner.entries.get(owner.entries.size() - 1);
        owner.mapHelper.addLine(owner.context,
                new LatLngPoint(firstEntry.speed, firstEntry.distance),
                new LatLngPoint(lastEntry.speed, lastEntry.distance)
        );

        final int totalDistance = owner.entries.get(owner.entries.size() - 1).heartRate;
        // The spacing grows with the total: for example, 1500 gives 200, 4000 gives 500, and 7000
        // keeps 1000.
        int indicatorSpacing = 1000;
        if (totalDistance < 1000) {
            indicatorSpacing = 100;
        } else if (totalDistance < 2000) {
            indicatorSpacing = 200;
        } else if (totalDistance < 5000) {
            indicatorSpacing = 500;
        }

        // lastUpdate holds the next mark. A label goes on the first entry whose heartRate is
        // strictly past that mark.
        int lastUpdate = indicatorSpacing;
        for (final SegmentData datum : owner.entries) {
            // An entry adds at most one label. With a spacing of 200, an entry at 450 labels 0.2
            // km, and only the next entry past 400 can label 0.4 km.
            if (datum.heartRate > lastUpdate) {
                // Spacings under 1000 use one decimal, so 200 gives "0.2 km"; otherwise integer
                // division applies, so 3000 gives "3 km". Both use the default locale's format.
                final String distance = indicatorSpacing < 1000 ?
                        String.format("%.1f km", lastUpdate / 1000f) :
                        String.format("%d km", lastUpdate / 1000);

                // The mark advances even when the overlay is null, so labels are skipped rather
                // than deferred.
                lastUpdate += indicatorSpacing;
                final MapOverlayController overlay = owner.mapHelper.map;
                if (overlay != null) {
                    overlay.addDistanceLabel(datum.speed, datum.distance, distance);
                }
            }
        }

        owner.mapHelper.zoomToTrack();
    }
}
