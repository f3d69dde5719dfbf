package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in for the Mapbox Maps SDK's OfflineRegionStatus (the SDK's native renderer can't run
 * here): how far a region's download has come. The stand-in counts only tiles, so the resource
 * counts are the tile counts.
 */
public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long completedResourceSize;
    private final long completedTileCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize,
                        long completedTileCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
        this.completedTileCount = completedTileCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }

    public long getCompletedTileCount() {
        return completedTileCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }
}
