package com.mapbox.mapboxsdk.exceptions;

/**
 * Stand-in for the Mapbox Maps SDK's CalledFromWorkerThreadException (the SDK's native renderer
 * can't run here): thrown when map code is used off the UI thread.
 */
public class CalledFromWorkerThreadException extends RuntimeException {

    public CalledFromWorkerThreadException(String message) {
        super(message);
    }
}
