/*
 * Totals the downloaded tiles and bytes of all offline regions and reports them to the tile-count
 * listener, deleting any region whose download is not complete. Each region's status arrives in
 * its own callback, so a shared array counts the outstanding replies and sums the completed ones.
 * The total is sent when the last reply arrives. An empty region list reports zero at once, and a
 * listing or status error dismisses the owner's progress and clears its selected track and GPX
 * data.
 */
package app.map2;

import app.tracks.menu.TileCountListener;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

public final class OfflineRegionsCallback implements OfflineManager.ListOfflineRegionsCallback {
    public final MapViewHelper.OfflineCallback listener;

    public OfflineRegionsCallback(MapViewHelper.OfflineCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onList(final OfflineRegion[] regions) {
        if (regions.length == 0) {
            ((TileCountListener) listener).onTileCount(0L, 0L);
            return;
        }

        // [regions still pending, completed size, completed tile count]
        final long[] captured = new long[]{(long) regions.length, 0, 0};

        for (final OfflineRegion region : regions) {
            region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                @Override
                public void onError(String error) {
                    TileCountListener listener = (TileCountListener) OfflineRegionsCallback.this.listener;
                    listener.owner.dismissProgress();
                    listener.owner.selectedTrack = null;
                    listener.owner.gpxData = null;
                }

                @Override
                public void onStatus(OfflineRegionStatus status) {
                    long[] captured0 = captured;
                    // Decremented for every status reply, complete or not; a region that reports
                    // an error instead never decrements, so then no total is sent.
                    captured0[0] -= 1;

                    if (!status.isComplete()) {
                        region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    } else {
                        captured0[1] += status.getCompletedTileCount();
                        captured0[2] += status.getCompletedResourceSize();
                    }

                    if (captured[0] == 0) {
                        ((TileCountListener) OfflineRegionsCallback.this.listener).onTileCount(captured[1], captured[2]);
                    }
                }
            });
        }
    }

    @Override
    public void onError(String error) {
        TileCountListener listener = (TileCountListener) this.listener;
        listener.owner.dismissProgress();
        listener.owner.selectedTrack = null;
        listener.owner.gpxData = null;
    }
}
