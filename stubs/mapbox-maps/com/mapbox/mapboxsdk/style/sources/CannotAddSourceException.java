package com.mapbox.mapboxsdk.style.sources;

/**
 * Stand-in for the Mapbox Maps SDK's CannotAddSourceException (the SDK's native renderer can't run
 * here): a source whose id is taken.
 */
public class CannotAddSourceException extends RuntimeException {

    public CannotAddSourceException(String message) {
        super(message);
    }
}
