/*
 * Removes one offline item from the owning fragment's track list and refreshes the list adapter.
 * It refreshes only when the item was actually present, so a repeated call does nothing.
 */
package app.ui.heartzones;

import app.feed.OfflineItem;
import app.map2.MapboxManager;

public class GroupRemoveCallback implements MapboxManager.RegionDeleteListener {
    public final OfflineMapsFragment.MainMenuFragmentListener outer;
    public final OfflineItem item;

    public GroupRemoveCallback(OfflineMapsFragment.MainMenuFragmentListener outer, OfflineItem item) {
        this.outer = outer;
        this.item = item;
    }

    public void removeItemAndRefresh() {
        if (outer.fragment.tracks.remove(item)) {
            outer.fragment.tracksAdapter.notifyDataSetChanged();
        }
    }
}
