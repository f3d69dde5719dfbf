package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in for the Mapbox Maps SDK's OfflineRegionError (the SDK's native renderer can't run here):
 * why a region's download failed.
 */
public class OfflineRegionError {

    public static final String REASON_OTHER = "REASON_OTHER";

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
