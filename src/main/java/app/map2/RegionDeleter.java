/*
 * Deletes the stored offline region whose metadata name matches regionName. onList reads each
 * region's metadata as UTF-8 JSON and deletes the first match. Once that delete succeeds, it tells
 * the callback through GroupRemoveCallback.removeItemAndRefresh. Regions with unreadable metadata
 * are reported to Crashlytics and skipped, and a failed listing or delete is ignored.
 */
package app.map2;

import app.ui.heartzones.GroupRemoveCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Callback della cancellazione regione
 */
public final class RegionDeleter implements OfflineManager.ListOfflineRegionsCallback {
    public final String regionName;
    /**
     * When not null, this must be a GroupRemoveCallback, because the delete handler casts it to
     * that type.
     */
    public final MapboxManager.RegionDeleteListener callback;

    public RegionDeleter(String regionName, MapboxManager.RegionDeleteListener callback) {
        this.regionName=regionName;
        this.callback=callback;
    }
    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        //cerca la regione con il nome indicato e la elimina
        for (OfflineRegion offlineRegion : offlineRegions) {
            try {
                JSONObject jsonObject = new JSONObject(
                        new String(
                                offlineRegion.getMetadata(),
                                StandardCharsets.UTF_8
                        )
                );
                // get throws when the key is absent, so such a region falls into the catch below
                // and the scan goes on with the next region.
                if (jsonObject.get("FIELD_REGION_NAME").equals(regionName)) {
                    offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                        @Override
                        public void onDelete() {
                            if(callback!=null)
                                ((GroupRemoveCallback) callback).removeItemAndRefresh();
                        }

                        @Override
                        public void onError(String error) {
                            // nessuna azione in caso di errore
                        }
                    });
                    // Only the first matching region is deleted; if no region matches, the
                    // callback is never called.
                    return;
                }
            }catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onError(String error) {
        // nessuna azione in caso di errore
    }
}
