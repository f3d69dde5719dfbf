/*
 * Downloads a new offline region for a track unless a region with the same name already exists.
 * onList first scans the metadata of the stored regions, and on a name match it reports zero tiles
 * and stops. Otherwise it builds a geometry definition along the track points and stores the
 * track's fields as JSON metadata. It then asks the OfflineManager to create the region and, once
 * created, observes and starts its download. Progress goes to the owner's progress dialog, while
 * completion and errors go back through the callback, which must be a TileConsumeListener.
 */
package app.map2;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import app.feed.OfflineItem;
import app.tracks.menu.TileConsumeListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.offline.OfflineGeometryRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.privevex.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Callback del download di una nuova regione
 */
public final class RegionDownloader implements OfflineManager.ListOfflineRegionsCallback {
    public final String regionName;
    /**
     * This is cast to TileConsumeListener wherever it is used. Its owner supplies the progress
     * dialog, dismissProgress and the context for toasts.
     */
    public final MapboxManager.RegionDownloadListener callback;  // listener del conteggio di tessere e dello stato di download
    /**
     * This is a raw list whose elements must be LatLngPoint, since onList casts each one to that
     * type.
     */
    public final List points;
    public final float minZoom,maxZoom;
    public final Context context;
    public final OfflineItem track;
    public final OfflineManager manager;

    public RegionDownloader(String regionName, MapboxManager.RegionDownloadListener callback, List points, float minZoom, float maxZoom, Context context, OfflineItem track, OfflineManager manager) {
        this.regionName=regionName;
        this.callback=callback;
        this.points=points;
        this.minZoom=minZoom;
        this.maxZoom=maxZoom;
        this.context=context;
        this.track=track;
        this.manager=manager;
    }
    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        //download della nuova regione
        // Check if region name exists
        for (OfflineRegion offlineRegion : offlineRegions) {
            try {
                JSONObject jsonObject = new JSONObject(
                        new String(
                                offlineRegion.getMetadata(),
                                StandardCharsets.UTF_8
                        )
                );
                // A region with this name already exists, so nothing is downloaded and the
                // listener receives a count of 0 tiles.
                if (jsonObject.get("FIELD_REGION_NAME").equals(regionName)) {
                    if(callback!=null)
                        ((TileConsumeListener) callback).onTilesCounted(0);
                    return;
                }
            }catch(Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Definisco la regione offline
        List<Point> regionPoints =new ArrayList<>();
        // Longitude is passed first because Point.fromLngLat takes its coordinates in longitude,
        // latitude order.
        for(Object point : points) regionPoints.add(Point.fromLngLat(((LatLngPoint) point).longitude,((LatLngPoint) point).latitude));
        // The region covers the tiles along the track line between minZoom and maxZoom, using the
        // screen density as the pixel ratio.
        OfflineGeometryRegionDefinition definition = new OfflineGeometryRegionDefinition(
                "mapbox://styles/mapbox/outdoors-v11",
                LineString.fromLngLats(regionPoints),
                minZoom,
                maxZoom,
                context.getResources().getDisplayMetrics().density);

        byte[] metadata;
        try {
            JSONObject jsonObject = new JSONObject();
            // FIELD_REGION_NAME is the key compared by RegionDeleter, RegionNameFinder and the
            // scan above. The MY_TRACK_ keys below are read back by RegionRefreshCallback to
            // rebuild the Track, so renaming any of these keys breaks those readers.
            jsonObject.put("FIELD_REGION_NAME", regionName);
            jsonObject.put("MY_TRACK_ID",track.offlineTrack.getId());
            jsonObject.put("MY_TRACK_DISTANCE",track.offlineTrack.distance);
            jsonObject.put("MY_TRACK_CEG",track.offlineTrack.ascent);
            jsonObject.put("MY_TRACK_CEL",track.offlineTrack.descent);
            jsonObject.put("MY_TRACK_CATEGORY",track.offlineTrack.altitude);
            jsonObject.put("MY_TRACK_PRIVACY",track.offlineTrack.type);
            jsonObject.put("MY_TRACK_DATE",track.offlineTrack.timestamp);
            jsonObject.put("MY_TRACK_NAME",track.offlineTrack.name);
            jsonObject.put("MY_TRACK_COUNTRY",track.offlineTrack.description);
            jsonObject.put("MY_TRACK_OFFICIAL_RACE",track.offlineTrack.isRace);

            // Convert JSON to byte
            metadata = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if(callback!=null)
                ((TileConsumeListener) callback).onError(e.getLocalizedMessage());
            // Without metadata the region is not created at all, and only the error reaches the
            // listener.
            return;
        }
        // Creo la nuova regione offline
        manager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(final OfflineRegion offlineRegion) {
                // Avvio del download
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        if(callback==null)return;
                        // A complete download reports its completed tile count as the final
                        // result, while partial progress only moves the dialog.
                        if (status.isComplete()) {//COMPLETED
                            ((TileConsumeListener) callback).onTilesCounted(status.getCompletedTileCount());
                        } else {
                            // This is 100 times completed over required resources, computed in float. For example, 250
                            // and 1000 give 25, and the int cast truncates 33.3 to 33.
                            double percentage = status.getRequiredResourceCount() >= 0 ?
                                    (100.0f * status.getCompletedResourceCount() / status.getRequiredResourceCount()) : 0.0f;
                            ProgressDialog progressDialog = ((TileConsumeListener) callback).owner.progressDialog;
                            if(progressDialog!=null)
                                progressDialog.setProgress((int) percentage);
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        // The listener is told first, and then the region is dropped so that a
                        // failed download does not stay in storage.
                        if(callback!=null)
                            ((TileConsumeListener) callback).onError(error.getReason());
                        // On error the region is first set inactive and then deleted, and the
                        // outcome of the delete is ignored.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        // Reaching the tile count limit closes the progress dialog and shows a
                        // message instead of calling onError.
                        if(callback!=null) {
                            TileConsumeListener listener = (TileConsumeListener) callback;
                            listener.owner.dismissProgress();
                            Toast.makeText(listener.owner.context, R.string.fragment_main_menu_search_tracks_max_tiles_premium_max, Toast.LENGTH_LONG).show();
                        }
                        // Unlike the error path, this only sets it inactive and does not delete the
                        // region.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                    }
                });
                // The state is set active only after the observer is attached above, so the
                // observer is in place when the download begins and its callbacks drive every
                // later step.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
            }

            @Override
            public void onError(String error) {
                // Creation failed, so no region exists and only the listener is informed.
                if(callback!=null)
                    ((TileConsumeListener) callback).onError(error);
            }
        });
    }

    /**
     * Listing failed, so the error is forwarded and no region is created.
     */
    @Override
    public void onError(String error) {
            ((TileConsumeListener) callback).onError(error);
    }
}
