/*
 * Reacts to the result of a region check for the track selected in TracksSearchFragment: on
 * success it starts an offline map download along the track's GPX points, and on error it drops
 * the pending track. Both paths first dismiss the owner's progress dialog and finally clear its
 * selectedTrack and gpxData.
 */
package app.tracks.menu;

import android.app.ProgressDialog;
import android.content.Context;

import app.feed.OfflineItem;
import app.feed.Track;
import app.map2.LatLngPoint;
import app.map2.MapViewHelper;
import app.map2.RegionDownloader;
import tracking.TrackPoint;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.privevex.R;

import java.util.ArrayList;

/**
 * Listens to offline region results.
 */
public class OfflineDownloadListener implements MapViewHelper.MapViewListener {

    public final TracksSearchFragment owner;
    /**
     * Set as the OfflineManager tile count limit before the download starts; TileCountListener
     * computes it.
     */
    public final long tileLimit;

    public OfflineDownloadListener(TracksSearchFragment owner, long tileLimit) {
        this.owner = owner;
        this.tileLimit = tileLimit;
    }

    @Override
    public void onDownloadResult(boolean isError) {
        if (isError) {
            owner.dismissProgress();
            owner.selectedTrack = null;
            owner.gpxData = null;
        } else {
            // The success path needs owner.gpxData and owner.selectedTrack set; both are read
            // below before they are cleared.
            owner.dismissProgress();
            // A horizontal bar from 0 to 100 that the user cannot cancel.
            owner.progressDialog = new ProgressDialog(owner.context, R.style.muvn_dialog_theme);
            owner.progressDialog.setCancelable(false);
            owner.progressDialog.setIndeterminate(false);
            owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            owner.progressDialog.setProgress(0);
            owner.progressDialog.setMax(100);
            owner.progressDialog.show();
            ArrayList<LatLngPoint> points = new ArrayList<>();
            for (TrackPoint point : owner.gpxData.points) {
                points.add(new LatLngPoint(point.latitude, point.longitude));
            }
            Context context = owner.context;
            Track track = owner.selectedTrack;
            OfflineItem item = new OfflineItem(track);
            TileConsumeListener consumeListener = new TileConsumeListener(owner);
            // The region is named by the decimal track id, the same string TileCountListener uses
            // to look it up.
            String regionName = Long.toString(track.getId());
            OfflineManager manager = OfflineManager.getInstance(context);
            manager.setOfflineMapboxTileCountLimit(tileLimit);
            // Download zoom levels 13 to 17.
            manager.listOfflineRegions(new RegionDownloader(regionName, consumeListener, points, 13.0F, 17.0F, context, item, manager));
            // Cleared only after the locals and the OfflineItem have taken the track, so the
            // download keeps what it needs.
            owner.selectedTrack = null;
            owner.gpxData = null;
        }
    }
}
