/*
 * Checks whether a stored offline region already carries regionName and reports the answer once
 * through OfflineDownloadListener.onDownloadResult. It reports true on the first metadata match
 * and false after scanning every region. Regions with unreadable metadata or no name key are
 * recorded in Crashlytics and treated as non-matching.
 */
package app.map2;

import android.widget.Toast;

import app.tracks.menu.OfflineDownloadListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.privevex.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Callback del test nome regione inserita
 */
public final class RegionNameFinder implements OfflineManager.ListOfflineRegionsCallback {
    public final String regionName;
    /**
     * This must be a non-null OfflineDownloadListener, because every use casts it to that type and
     * calls through it.
     */
    public final MapboxManager.RegionCheckListener callback;

    public RegionNameFinder(String regionName, MapboxManager.RegionCheckListener callback) {
        this.regionName=regionName;
        this.callback=callback;
    }

    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        // Check if region name exists
        for (OfflineRegion offlineRegion : offlineRegions) {
            try {
                JSONObject jsonObject = new JSONObject(
                        new String(
                                offlineRegion.getMetadata(),
                                StandardCharsets.UTF_8
                        )
                );
                if (jsonObject.get("FIELD_REGION_NAME").equals(regionName)) {
                    ((OfflineDownloadListener) callback).onDownloadResult(true);
                    // Scanning stops at the first match, so the listener is called only once.
                    return;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        ((OfflineDownloadListener) callback).onDownloadResult(false);
    }

    @Override
    public void onError(String error) {
        // If the listing fails, the pending download is abandoned: progress closes, the selected
        // track and GPX data are cleared, and a failure message is shown.
        OfflineDownloadListener listener = (OfflineDownloadListener) callback;
        listener.owner.dismissProgress();
        listener.owner.selectedTrack = null;
        listener.owner.gpxData = null;
        Toast.makeText(listener.owner.context,
                R.string.fragment_main_menu_search_tracks_download_failed,
                Toast.LENGTH_LONG).show();
    }

}
