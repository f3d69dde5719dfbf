/*
 * Map-ready callback that loads a stored track blob from the Room cache, decodes it as an
 * EncodedTrack and hands its points and totals to the track info screen. Races are looked up
 * through trackDao by race id, other tracks through raceDao by id. Any lookup exception is
 * reported to Crashlytics and handled like a missing track.
 */
package app.activities.handlers;

import app.cache.CacheDatabase;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.map2.MapViewHelper;
import tracking.EncodedTrack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.activities.TrackInfo_Activity;
import com.privevex.room.Cache_Room;

/**
 * A callback to decode and process encoded track after we load it from database.
 */
public final class TrackInfoLoader implements MapViewHelper.MapActionCallback {
	public final TrackInfo_Activity activity;

	public TrackInfoLoader(TrackInfo_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onMapReady() {
		Cache_Room trackDB = CacheDatabase.getDatabase(activity.getApplicationContext());

		byte[] payload = null;
		if (activity.isRace) {
			try {
				BinaryRecord entry = trackDB.trackDao().findByRaceId((int) activity.trackId);
				if (entry != null)
					payload = entry.payload;
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
		else {
			try {
				TimedBlob entry = trackDB.raceDao().findById(activity.trackId);
				if (entry != null)
					payload = entry.payload;
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}

		// A missing row, a null payload or a failed query all leave payload null, and each of
		// these ends in showLoadError.
		if (payload != null) {
			final EncodedTrack encodedTrack = new EncodedTrack();
			encodedTrack.decode(payload);

			// If decoding yields no points, the load error is shown instead of the chart and
			// stats.
			if (encodedTrack.points != null) {
				activity.populateChart(encodedTrack);

				// Totals are copied onto the activity before updateStats runs, so the stats
				// reflect this track.
				activity.totalDistance = encodedTrack.totalDistance;
				activity.totalClimbGain = encodedTrack.ascent;
				activity.totalClimbLoss = encodedTrack.descent;

				activity.updateStats();
			}
			else
				activity.showLoadError();
		}
		else
			activity.showLoadError();
	}
}
