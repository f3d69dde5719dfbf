package com.mapbox.mapboxsdk.offline;

import org.json.JSONException;

import java.io.IOException;

/**
 * Stand-in for the Mapbox Maps SDK's OfflineRegion (the SDK's native renderer can't run here): a
 * region kept by the OfflineManager with its metadata. Set active, it counts its tiles one zoom
 * level at a time, telling the observer after each level, unless all regions together would then
 * pass the Mapbox tile limit; a complete region stays complete on the device. Answers come on the
 * main thread.
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private long completedTileCount;
    private int downloadState = STATE_INACTIVE;
    private int downloadRun;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata, long completedTileCount) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.completedTileCount = completedTileCount;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /**
     * STATE_INACTIVE stops a download in progress where it is; only a finished count is kept on
     * the device.
     */
    public void setDownloadState(int state) {
        downloadState = state;
        final int run = ++downloadRun;
        if (state == STATE_ACTIVE) {
            manager.getHandler().post(() -> download(run, 0, 0L));
        }
    }

    public void getStatus(final OfflineRegionStatusCallback callback) {
        manager.getHandler().post(() -> callback.onStatus(status()));
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        downloadRun++;
        manager.getHandler().post(() -> {
            try {
                if (!manager.delete(id)) {
                    callback.onError("Region " + id + " is not stored");
                    return;
                }
            } catch (IOException | JSONException e) {
                callback.onError(e.getMessage());
                return;
            }
            callback.onDelete();
        });
    }

    private void download(final int run, final int levelIndex, final long counted) {
        if (run != downloadRun || downloadState != STATE_ACTIVE) {
            return;
        }
        int[] levels = OfflineManager.zoomLevels(definition);
        try {
            if (levelIndex == 0) {
                long required = OfflineManager.tileCount(definition);
                if (completedTileCount >= required) {
                    notifyStatus();
                    return;
                }
                if (manager.completedTilesExcept(id) + required > manager.getTileCountLimit()) {
                    downloadState = STATE_INACTIVE;
                    if (observer != null) {
                        observer.mapboxTileCountLimitExceeded(manager.getTileCountLimit());
                    }
                    return;
                }
            }
            long total = counted + OfflineManager.tileCount(definition, levels[levelIndex]);
            if (levelIndex == levels.length - 1) {
                if (!manager.saveCompletedTiles(id, total)) {
                    fail("Region " + id + " is not stored");
                    return;
                }
                completedTileCount = total;
                notifyStatus();
                return;
            }
            completedTileCount = total;
            notifyStatus();
            manager.getHandler().post(() -> download(run, levelIndex + 1, total));
        } catch (IOException | JSONException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void notifyStatus() {
        if (observer != null) {
            observer.onStatusChanged(status());
        }
    }

    private void fail(String message) {
        downloadState = STATE_INACTIVE;
        if (observer != null) {
            observer.onError(new OfflineRegionError(OfflineRegionError.REASON_OTHER, message));
        }
    }

    /**
     * The size is what the device keeps for the region (its metadata and definition), in
     * proportion to the tiles counted.
     */
    private OfflineRegionStatus status() {
        long required = OfflineManager.tileCount(definition);
        long completed = Math.min(completedTileCount, required);
        long storedBytes = metadata.length + definition.getStyleURL().length()
                + (definition instanceof OfflineGeometryRegionDefinition ? ((OfflineGeometryRegionDefinition) definition).getGeometry().toJson().length() : 0);
        long size = required > 0 ? storedBytes * completed / required : storedBytes;
        return new OfflineRegionStatus(downloadState, completed, size, completed, required);
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
