/*
 * Click handler that swaps the MyTracksFragment view for the fragment that getInstance returns. By
 * default that is a new AddTrackFragment.
 */
package app.tracks.menu;

import android.view.View;

import app.map.BaseFragment;
import app.track.own.upload.AddTrackFragment;

import java.util.Objects;

public class ShowFragmentClickListener implements View.OnClickListener {

    public final MyTracksFragment owner;

    public ShowFragmentClickListener(MyTracksFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        MyTracksFragment f = owner;
        Objects.requireNonNull(f);
        // A new fragment is created on every click.
        f.replaceFragment(getInstance());
    }

    /**
     * The fragment a click opens; subclasses may open another one.
     */
    public BaseFragment getInstance() {
        return new AddTrackFragment();
    }
}
