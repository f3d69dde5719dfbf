/*
 * Click handler that starts SearchTracksOnMap_Activity from TracksMenuFragment with no tier check.
 * The result comes back to the fragment under request code 62290.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.SearchTracksOnMap_Activity;

import java.util.Objects;

public final class SearchTracksClickListener implements View.OnClickListener {
    public final TracksMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        TracksMenuFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        Intent intent = new Intent(fragment.context, SearchTracksOnMap_Activity.class);
        // REORDER_TO_FRONT brings an existing instance of that activity forward instead of
        // creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivityForResult(intent, 62290);
    }

    public SearchTracksClickListener(TracksMenuFragment tracksMenuFragment) {
        this.fragment = tracksMenuFragment;
    }
}
