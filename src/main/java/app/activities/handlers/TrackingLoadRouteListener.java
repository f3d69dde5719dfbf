/*
 * Map-ready callback for the tracking screen that centers on the rider and draws one stored route.
 * It first adds the self marker and centers at zoom 16 on the activity's own sample. It then takes
 * a single route source in priority order: a race from the cache by race id, a track by id from
 * one of two tables depending on isRace, or else the activity's uri. Every source ends the same
 * way: the data is decoded into an EncodedTrack and shown only when decoding succeeds and yields
 * points.
 */
package app.activities.handlers;

import app.cache.CacheDatabase;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.TrackDao;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.ride.RideSample;
import tracking.EncodedTrack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privevex.activities.Tracking_Activity;
import com.privevex.room.Cache_Room;

public final class TrackingLoadRouteListener implements MapViewHelper.MapActionCallback {
    public final Tracking_Activity activity;

    public TrackingLoadRouteListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    // Centers the map and draws the route from the cache or from the opened file
    @Override
    public final void onMapReady() {
        // Stays null when a lookup throws or finds no entry, which skips drawing.
        BinaryRecord binaryRecord = null;
        RideSample rideSample = activity.selfSample;
        // Without a self sample, the map keeps its current center and zoom.
        if (rideSample != null) {
            MapOverlayController mapOverlayController = activity.mapHelper.map;
            // The marker needs the map overlay, but centering goes through the helper and runs
            // even when the overlay is missing.
            if (mapOverlayController != null) {
                mapOverlayController.addSelfMarker(activity, rideSample);
            }
            activity.mapHelper.setCenterAndZoom(rideSample.point.latitude, rideSample.point.longitude, 16.0d);
        }
        Cache_Room database = CacheDatabase.getDatabase(activity.getApplicationContext());
        // Only one branch runs: race wins over track, and track wins over uri.
        if (activity.race != null) {
            // The labeled block lets a failure while getting the DAO or the id skip the query
            // through break; a failing query is logged and leaves binaryRecord null.
            raceLookup:
            {
                RaceTrackDao raceTrackDao;
                int raceId;
                try {
                    raceTrackDao = database.trackDao();
                    raceId = activity.race.id;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    break raceLookup;
                }
                try {
                    binaryRecord = raceTrackDao.findByRaceId(raceId);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            if (binaryRecord != null) {
                if (binaryRecord.payload != null) {
                    EncodedTrack encodedTrack = new EncodedTrack();
                    // The route is drawn only when decode returns true and points is non-null; if
                    // either check fails, the map shows no route.
                    if (encodedTrack.decode(binaryRecord.payload) && encodedTrack.points != null) {
                        activity.showTrack(encodedTrack);
                    }
                }
            }
        } else if (activity.track != null) {
            if (activity.track.isRace) {
                raceTrackLookup:
                {
                    RaceTrackDao raceTrackDao;
                    long trackId;
                    try {
                        raceTrackDao = database.trackDao();
                        trackId = activity.track.id;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        break raceTrackLookup;
                    }
                    // Track ids are long but findByRaceId takes an int; the cast keeps only the
                    // low 32 bits, e.g. 4294967297 becomes 1.
                    int raceId = (int) trackId;
                    try {
                        binaryRecord = raceTrackDao.findByRaceId(raceId);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                if (binaryRecord != null) {
                    if (binaryRecord.payload != null) {
                        EncodedTrack encodedTrack = new EncodedTrack();

                        if (encodedTrack.decode(binaryRecord.payload) && encodedTrack.points != null) {
                            activity.showTrack(encodedTrack);
                        }
                    }
                }
            } else {
                TimedBlob timedBlob = null;
                trackLookup:
                {
                    TrackDao trackDao;
                    long trackId;
                    try {
                        // Non-race tracks are looked up by their full long id through raceDao,
                        // which returns a TimedBlob rather than a BinaryRecord.
                        trackDao = database.raceDao();
                        trackId = activity.track.id;
                    } catch (Exception e2) {
                        FirebaseCrashlytics.getInstance().recordException(e2);
                        break trackLookup;
                    }
                    try {
                        timedBlob = trackDao.findById(trackId);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                if (timedBlob != null) {
                    if (timedBlob.payload != null) {
                        EncodedTrack encodedTrack = new EncodedTrack();
                        if (encodedTrack.decode(timedBlob.payload) && encodedTrack.points != null) {
                            activity.showTrack(encodedTrack);
                        }
                    }
                }
            }
        } else if (activity.uri != null) {
            // No cached lookup applies here: the route is read from activity.uri, with the
            // activity passed as context.
            EncodedTrack encodedTrack = new EncodedTrack();
            if (encodedTrack.loadFromUri(activity, activity.uri) && encodedTrack.points != null) {
                activity.showTrack(encodedTrack);
            }
        }
    }
}
