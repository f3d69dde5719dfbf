/*
 * Reports a failed used-tiles request on the track search screen with a long toast, then clears
 * the fragment's selected track and its GPX data.
 */
package app.tracks.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class SearchFailureListener implements TransferSession.ProgressListener {

    public final TracksSearchFragment owner;

    public SearchFailureListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int err) {
        TracksSearchFragment f = owner;
        // This toast is shown whatever the fragment's paused flag is.
        Toast.makeText(f.context, f.getString(R.string.fragment_main_menu_search_tracks_request_used_tiles_failed), Toast.LENGTH_LONG).show();
        f.selectedTrack = null;
        f.gpxData = null;
    }
}
