/*
 * Click handler for an offline track's info button that opens TrackInfo_Activity for that track.
 * It gets the OfflineMapsFragment from the adapter's MainMenuFragmentListener, fills an Intent
 * with the track's race flag, id, name, distance, ascent and descent, and starts the activity from
 * that fragment.
 */
package app.feed;

import android.content.Intent;
import android.view.View;

import app.ui.heartzones.OfflineMapsFragment;
import app.ui.heartzones.OfflineMapsFragment.MainMenuFragmentListener;

import com.privevex.activities.TrackInfo_Activity;

import java.util.Objects;

public final class TrackInfoClick implements View.OnClickListener {
    public final OfflineTracksAdapter adapter;
    public final OfflineItem item;

    public TrackInfoClick(OfflineTracksAdapter offlineTracksAdapter, OfflineItem offlineItem) {
        this.adapter = offlineTracksAdapter;
        this.item = offlineItem;
    }

    @Override
    public final void onClick(View view) {
        OfflineTracksAdapter offlineTracksAdapter = this.adapter;
        OfflineItem offlineItem = this.item;
        OfflineMapsFragment fragment = ((MainMenuFragmentListener) offlineTracksAdapter.listener).fragment;
        Track track = offlineItem.offlineTrack;
        Objects.requireNonNull(fragment);
        Intent intent = new Intent();
        // REORDER_TO_FRONT brings an existing TrackInfo_Activity instance forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(fragment.context, TrackInfo_Activity.class);
        intent.putExtra("isRace", track.isRace);
        // Races pass their id without the sign bit
        intent.putExtra("id", track.isRace ? track.id & 0x7fffffffL : track.id);
        intent.putExtra("name", track.name);
        intent.putExtra("distance", track.distance);
        // Ascent and descent travel under the keys "ceg" and "cel", which the receiving activity
        // must read with the same names.
        intent.putExtra("ceg", track.ascent);
        intent.putExtra("cel", track.descent);
        fragment.startActivity(intent);
    }
}
