/*
 * Runs a track text search when the keyboard's search or done action, or an Enter key release,
 * reaches the search field. An empty query resets the results. Otherwise the fragment's loaded
 * lists are cleared, any pending request is cancelled, and a new TransferSession sends the query
 * packet. Failures are reported through a TrackSearchFailureListener.
 */
package app.tracks.menu;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.util.Charsets;

import com.privevex.R;

import java.util.ArrayList;
import java.util.Objects;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {

    public final TracksSearchFragment owner;

    public SearchEditorActionListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        TracksSearchFragment f = owner;
        f = Objects.requireNonNull(f);
        boolean handled = false;
        boolean test = false;
        // The IME actions start the search directly; a hardware Enter only starts it on key
        // release.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            test = true;
        } else if (event != null) {
            int act = event.getAction();
            if (act == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        test = true;
                        break;
                }
            } else if (act == KeyEvent.ACTION_DOWN) {
                // Consume the key press; the search runs on key release
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        handled = true;
                        break;
                }
            }
        }
        // Every path that starts a search returns true, so the editor does not apply its own
        // default action.
        if (test) {
            handled = true;
            InputMethodManager imm = (InputMethodManager) f.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the window token of the activity's decor view.
            imm.hideSoftInputFromWindow(((AppCompatActivity) f.context).getWindow().getDecorView().getWindowToken(), 0);
            String search = v.getText().toString();
            // An empty field clears the results instead of sending a search.
            if (search.isEmpty()) {
                f.resetResults();
            } else {
                f.loadedIds.clear();
                f.loadedIds = new ArrayList<>();
                // The total is set to 255 before any result arrives.
                f.totalResults = 255;
                f.tracks.clear();

                byte[] searchBytes = search.getBytes(Charsets.UTF8);
                // The packet is a leading byte, a flag byte, then the UTF-8 bytes of the query;
                // for "ab" it is 4 bytes long.
                byte[] data = new byte[2 + searchBytes.length];
                data[0] = MapUtils.intToBytes(64)[0];
                // The flag byte is 1 only when filterMinHumidity equals 2, and 0 otherwise.
                data[1] = f.filterMinHumidity == 2 ? MapUtils.intToBytes(1)[0] : MapUtils.intToBytes(0)[0];
                System.arraycopy(searchBytes, 0, data, 2, searchBytes.length);

                // The old request is cancelled before the new session is assigned, so only one
                // search is pending.
                f.cancelPendingRequest();
                f.pendingRequest = new TransferSession(f.context, f.getString(R.string.tracks_searching),
                        data, 3, 1500, 1000, new TrackSearchFailureListener(f), 0, true);
            }
        }
        return handled;
    }
}
