/*
 * Rebuilds the offline maps screen from the list of stored regions. Each region's status is
 * fetched asynchronously. Incomplete regions are deleted, while complete ones add their tile count
 * and byte size to shared totals and are appended to the fragment's list when their metadata
 * parses into a Track. A pending counter lets the last status callback write the total storage and
 * refresh the usage labels. Regions whose metadata cannot be read are also deleted.
 */
package app.map2;

import app.feed.OfflineItem;
import app.feed.Track;
import app.ui.heartzones.OfflineMapsFragment;
import app.ui.heartzones.OfflineMapsLoadListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Callback {@link OfflineManager.ListOfflineRegionsCallback} da lista di regioni cancella le regioni inconsistenti e ne calcola la somma della dimensione e del numero di tessere
 */
public final class RegionRefreshCallback implements OfflineManager.ListOfflineRegionsCallback {
    /**
     * owner must be an OfflineMapsLoadListener, because every method here casts it to that type
     * and any other implementation throws ClassCastException. Every fragment update below is
     * skipped while fragment.paused is true.
     */
    public final MapboxManager.RegionsRefreshListener owner;
    public RegionRefreshCallback(MapboxManager.RegionsRefreshListener owner) {
        this.owner=owner;
    }
    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        //si occupa del calcolo delle informazioni associate alle mappe offline
        if (offlineRegions.length == 0) {
            // With no regions there are no status callbacks to wait for, so storage is set to zero
            // and the labels are refreshed right away.
            OfflineMapsFragment fragment = ((OfflineMapsLoadListener) owner).owner;
            if (!fragment.paused) {
                fragment.storageBytes = 0;
                fragment.updateUsageLabels(false, true);
            }
            return;
        }
        //contatore regioni da elaborare, tessere, dimensione
        final long[] counters = {offlineRegions.length, 0L, 0L};
        // counters holds, in order, the regions still waiting for a status, the summed tile count
        // and the summed byte size. It is an array so the anonymous callbacks can update it. For
        // example, with 3 regions it starts at {3, 0, 0}, and the third callback to arrive brings
        // the first slot to 0.
        for (final OfflineRegion offlineRegion : offlineRegions) {
            offlineRegion.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                @Override
                public void onStatus(OfflineRegionStatus status) {
                    // The counter is decremented first in both callbacks, so every region counts
                    // toward reaching 0 whatever its outcome.
                    --counters[0];
                    if (!status.isComplete())//non completa
                    {
                        // An unfinished download is removed and adds nothing to the totals.
                        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    } else//completa
                    {
                        counters[1] += status.getCompletedTileCount();
                        counters[2] += status.getCompletedResourceSize();
                        Track track = new Track();
                        try {
                            JSONObject jsonObject = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8));
                            // These keys and types must match what RegionDownloader wrote; any
                            // missing or mistyped key sends the region to the catch.
                            track.id = jsonObject.getLong("MY_TRACK_ID");
                            track.distance = jsonObject.getInt("MY_TRACK_DISTANCE");
                            track.ascent = jsonObject.getInt("MY_TRACK_CEG");
                            track.descent = jsonObject.getInt("MY_TRACK_CEL");
                            track.altitude = jsonObject.getInt("MY_TRACK_CATEGORY");
                            track.type = (byte) jsonObject.getInt("MY_TRACK_PRIVACY");
                            track.timestamp = jsonObject.getLong("MY_TRACK_DATE");
                            track.name = jsonObject.getString("MY_TRACK_NAME");
                            track.description = jsonObject.getString("MY_TRACK_COUNTRY");
                            track.isRace = jsonObject.getBoolean("MY_TRACK_OFFICIAL_RACE");

                        }
                        catch (Exception e)
                        {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // A region whose metadata cannot be read is deleted and, because track
                            // is set to null, is not shown in the list.
                            offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                @Override
                                public void onDelete() {
                                }

                                @Override
                                public void onError(String error) {
                                }
                            });
                            track = null;
                        }
                        if (track != null) {
                            OfflineItem item = new OfflineItem(track, status.getCompletedTileCount(), status.getCompletedResourceSize());
                            OfflineMapsLoadListener listener = (OfflineMapsLoadListener) owner;
                            OfflineMapsFragment fragment = listener.owner;
                            // While the fragment is paused, the item is dropped rather than
                            // queued.
                            if (!fragment.paused) {
                                fragment.tracks.add(item);
                                listener.owner.tracksAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Only the last callback writes the byte total, so the label shows the sum
                    // over all complete regions.
                    if (counters[0] == 0)//al completare le regioni si calcola la dimensione totale
                    {
                        OfflineMapsFragment fragment = ((OfflineMapsLoadListener) owner).owner;
                        if (!fragment.paused) {
                            fragment.storageBytes = counters[2];
                            fragment.updateUsageLabels(false, true);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // A failed status still counts as answered. Its region adds nothing, but if it
                    // is the last one, the totals gathered so far are written.
                    --counters[0];
                    OfflineMapsFragment fragment = ((OfflineMapsLoadListener) owner).owner;
                    if (!fragment.paused) {
                        if (counters[0] == 0) {
                            fragment.storageBytes = counters[2];
                        }
                        // The labels are refreshed on every failure, not only the last one.
                        fragment.updateUsageLabels(false, true);
                    }
                }
            });
        }
    }

    /**
     * If the list itself cannot be read, only the labels are refreshed and storageBytes keeps its
     * previous value.
     */
    @Override
    public void onError(String error) {
        OfflineMapsFragment fragment = ((OfflineMapsLoadListener) owner).owner;
        if (!fragment.paused) {
            fragment.updateUsageLabels(false, true);
        }
    }
}
