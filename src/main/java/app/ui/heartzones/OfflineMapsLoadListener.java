package app.ui.heartzones;

import app.map2.MapViewHelper;

/**
 * Holds the fragment so the region load started by RegionRefreshCallback can refer back to it.
 */
public class OfflineMapsLoadListener implements MapViewHelper.MapStyleListener {

    public final OfflineMapsFragment owner;

    public OfflineMapsLoadListener(OfflineMapsFragment owner) {
        this.owner = owner;
    }
}
