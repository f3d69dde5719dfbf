/*
 * Regions refresh listener that holds the OfflineMapsFragment, which starts the region listing in
 * onResume.
 */
package app.ui.heartzones;

import app.map2.MapboxManager;

public class OfflineMapsLoadListener implements MapboxManager.RegionsRefreshListener {

    public final OfflineMapsFragment owner;

    public OfflineMapsLoadListener(OfflineMapsFragment owner) {
        this.owner = owner;
    }
}
