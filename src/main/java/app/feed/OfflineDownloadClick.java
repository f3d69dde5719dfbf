/*
 * Click handler for an offline track's remove button. It names the map region by the track id
 * written as a decimal string, asks OfflineManager to list the stored offline regions, and hands
 * that list to a RegionDeleter holding the id and a GroupRemoveCallback built from the listener
 * and item.
 */
package app.feed;

import android.content.Context;
import android.view.View;

import app.map2.RegionDeleter;
import app.ui.heartzones.GroupRemoveCallback;
import app.ui.heartzones.OfflineMapsFragment.MainMenuFragmentListener;

import com.mapbox.mapboxsdk.offline.OfflineManager;

public final class OfflineDownloadClick implements View.OnClickListener {
    public final OfflineTracksAdapter adapter;
    public final OfflineItem item;

    public OfflineDownloadClick(OfflineTracksAdapter offlineTracksAdapter, OfflineItem offlineItem) {
        this.adapter = offlineTracksAdapter;
        this.item = offlineItem;
    }

    @Override
    public final void onClick(View view) {
        OfflineTracksAdapter offlineTracksAdapter = this.adapter;
        OfflineItem offlineItem = this.item;
        // The adapter's listener must be a MainMenuFragmentListener, whose fragment supplies the
        // Context that OfflineManager needs.
        MainMenuFragmentListener listener = (MainMenuFragmentListener) offlineTracksAdapter.listener;
        Context context = listener.fragment.context;
        String regionId = Long.toString(offlineItem.offlineTrack.id);
        GroupRemoveCallback callback = new GroupRemoveCallback(listener, offlineItem);
        OfflineManager.getInstance(context).listOfflineRegions(new RegionDeleter(regionId, callback));
    }
}
