/*
 * Checks a counted tile total against a tier-based allowance and, if room remains, looks up the
 * track's offline region by id, passing the allowance on to OfflineDownloadListener as its tile
 * limit.
 */
package app.tracks.menu;

import android.widget.Toast;

import app.map2.MapViewHelper;
import app.map2.RegionNameFinder;
import app.tier.state.TierState;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.privevex.R;

/**
 * Listens to tile count results.
 */
public class TileCountListener implements MapViewHelper.OfflineCallback {

    public final TracksSearchFragment owner;
    public final int tileOffset;

    public TileCountListener(TracksSearchFragment owner, int tileOffset) {
        this.owner = owner;
        this.tileOffset = tileOffset;
    }

    @Override
    public void onTileCount(long count, long size) {
        owner.dismissProgress();
        // For example 10,000 − 2,000 + 500 gives 8,500, which passes; the test below fails
        // whenever getTierDurationMillis() − tileOffset is zero or less, e.g. 2,000 − 2,000 + 500
        // = 500.
        final long tileCount = TierState.getInstance().getTierDurationMillis() - tileOffset + count;
        if (tileCount <= count) {
            Toast.makeText(owner.context, owner.getString(R.string.fragment_main_menu_search_tracks_max_tiles_premium_max), Toast.LENGTH_LONG).show();
            return;
        }
        OfflineManager offlineManager = OfflineManager.getInstance(owner.context);
        // Needs owner.selectedTrack set; the region name is the decimal track id.
        offlineManager.listOfflineRegions(new RegionNameFinder(Long.toString(owner.selectedTrack.getId()), new OfflineDownloadListener(owner, tileCount)));
    }
}
