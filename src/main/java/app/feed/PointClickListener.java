/*
 * Hands the track captured at bind time to the owning TrackAdapter's listener through onInfo;
 * TrackAdapter attaches it to each row's info button.
 */
package app.feed;

import android.view.View;

public final class PointClickListener implements View.OnClickListener {
    public final TrackAdapter adapter;
    public final Track track;

    public PointClickListener(TrackAdapter adapter, Track track) {
        this.adapter = adapter;
        this.track = track;
    }

    @Override
    public final void onClick(View view) {
        adapter.listener.onInfo(track);
    }
}
