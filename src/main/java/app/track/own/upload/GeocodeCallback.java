/*
 * Listener handed to CountryLookupCallback, holding the fragment for the country lookup result.
 */
package app.track.own.upload;

import app.map2.MapViewHelper;

public final class GeocodeCallback implements MapViewHelper.CountryLookupListener {
    public final AddTrackFragment fragment;

    public GeocodeCallback(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }
}
