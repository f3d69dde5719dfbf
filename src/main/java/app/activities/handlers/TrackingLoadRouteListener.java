package app.activities.handlers;

import app.cache.CacheDatabase;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.RaceTrackDaoImpl;
import app.cache.dao.TrackDao;
import app.cache.dao.TrackDaoImpl;
import app.feed.RaceInfo;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.ride.RideSample;
import tracking.EncodedTrack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privevex.activities.Tracking_Activity;
import com.privevex.room.Cache_Room;

/**
 * Draws the ride's route on the map: raceInfo wins over track, which wins over trackUri; only the
 * first non-null one is used.
 */
public final class TrackingLoadRouteListener implements MapViewHelper.MapActionCallback {
    public final Tracking_Activity activity;

    public TrackingLoadRouteListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    // Centers the map and draws the route from the cache or from the opened file
    @Override
    public final void onMapReady() {
        BinaryRecord binaryRecord = null;
        Tracking_Activity tracking_Activity = this.activity;
        RideSample rideSample = tracking_Activity.selfSample;
        // With no current sample the map is neither marked nor moved; otherwise it centers on the
        // sample at zoom 16.
        if (rideSample != null) {
            MapOverlayController mapOverlayController = tracking_Activity.mapHelper.map;
            // The self marker needs the map overlay; centering still runs when the overlay is
            // null.
            if (mapOverlayController != null) {
                mapOverlayController.addSelfMarker(tracking_Activity, rideSample);
            }
            tracking_Activity.mapHelper.setCenterAndZoom(tracking_Activity.selfSample.point.latitude, tracking_Activity.selfSample.point.longitude, 16.0d);
        }
        Cache_Room database = CacheDatabase.getDatabase(this.activity.getApplicationContext());
        Tracking_Activity tracking_Activity2 = this.activity;
        RaceInfo raceInfo = tracking_Activity2.race;
        // A lookup failure is recorded to Crashlytics and leaves binaryRecord null, so nothing is
        // drawn.
        if (raceInfo != null) {
            raceLookup:
            {
                RaceTrackDao raceTrackDao;
                int raceId;
                try {
                    raceTrackDao = database.trackDao();
                    raceId = tracking_Activity2.race.id;
                } catch (Exception e) {
                    FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                    instance.recordException(e);
                    // Leaves the labelled block with binaryRecord still null; the null check below
                    // then skips drawing.
                    break raceLookup;
                }
                RaceTrackDaoImpl raceTrackDaoImpl = (RaceTrackDaoImpl) raceTrackDao;

                try {
                    binaryRecord = raceTrackDaoImpl.findByRaceId(raceId);
                } catch (Exception e) {
                    FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                    instance.recordException(e);
                }
            }

            BinaryRecord binaryRecord2 = binaryRecord;
            if (binaryRecord2 != null) {
                byte[] bArr = binaryRecord2.payload;
                if (bArr != null) {
                    EncodedTrack encodedTrack = new EncodedTrack();
                    // Only a payload that decodes and yields points is displayed; a null or
                    // undecodable payload is ignored.
                    if (encodedTrack.decode(bArr) && encodedTrack.points != null) {
                        this.activity.showTrack(encodedTrack);
                    }
                }
            }
        } else if (tracking_Activity2.track != null) {
            // Race tracks go through the same trackDao and findByRaceId lookup used for raceInfo.
            if (tracking_Activity2.track.isRace) {
                raceTrackLookup:
                {
                    RaceTrackDao raceTrackDao;
                    long trackId;
                    try {
                        raceTrackDao = database.trackDao();
                        trackId = tracking_Activity2.track.id;
                    } catch (Exception e) {
                        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                        instance.recordException(e);
                        break raceTrackLookup;
                    }
                    // The cast keeps only the low 32 bits of the long id, e.g. 4294967297 becomes
                    // 1.
                    int raceId = (int) trackId;
                    RaceTrackDaoImpl raceTrackDaoImpl = (RaceTrackDaoImpl) raceTrackDao;
                    try {
                        binaryRecord = raceTrackDaoImpl.findByRaceId(raceId);
                    } catch (Exception e) {
                        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                        instance.recordException(e);
                    }
                }

                BinaryRecord binaryRecord3 = binaryRecord;

                if (binaryRecord3 != null) {
                    byte[] bArr2 = binaryRecord3.payload;
                    if (bArr2 != null) {
                        EncodedTrack encodedTrack2 = new EncodedTrack();

                        if (encodedTrack2.decode(bArr2) && encodedTrack2.points != null) {
                            this.activity.showTrack(encodedTrack2);
                        }
                    }
                }
            } else {
                // Other tracks are read from raceDao as a TimedBlob, looked up by the full long
                // id.
                TimedBlob timedBlob = null;
                trackLookup:
                {
                    TrackDao trackDao;
                    long j2;
                    try {
                        trackDao = database.raceDao();
                        j2 = tracking_Activity2.track.id;
                    } catch (Exception e2) {
                        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                        instance.recordException(e2);
                        break trackLookup;
                    }
                    TrackDaoImpl trackDaoImpl = (TrackDaoImpl) trackDao;

                    try {
                        timedBlob = trackDaoImpl.findById(j2);
                    } catch (Exception e) {
                        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                        instance.recordException(e);
                    }
                }

                // Same rule: drawn only if the blob, its payload and decoded points are all
                // present.
                TimedBlob timedBlob2 = timedBlob;
                if (timedBlob2 != null) {
                    byte[] bArr3 = timedBlob2.payload;
                    if (bArr3 != null) {
                        EncodedTrack encodedTrack3 = new EncodedTrack();
                        if (encodedTrack3.decode(bArr3) && encodedTrack3.points != null) {
                            this.activity.showTrack(encodedTrack3);
                        }
                    }
                }
            }
        } else if (tracking_Activity2.uri != null) {
            // Last choice: read the track from the opened file; a failed load or no points draws
            // nothing.
            EncodedTrack encodedTrack4 = new EncodedTrack();
            if (encodedTrack4.loadFromUri(this.activity, tracking_Activity2.uri) && encodedTrack4.points != null) {
                this.activity.showTrack(encodedTrack4);
            }
        }
    }
}
