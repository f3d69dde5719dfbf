/*
 * Handles a failed rename from the history list: selectedEntry is cleared even while the fragment
 * is paused, and the long failure toast appears only when it is not paused.
 */
package app.performance.history;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class HistoryEditNameFailedCallback implements TransferSession.ProgressListener
{
    private final HistoryHolder owner;
    
    public HistoryEditNameFailedCallback(HistoryHolder owner)
    {
        this.owner= owner;
    }
    
    @Override
    public void onProgress(final int whatToSend)
    {
        HistoryFragment fragment= owner.fragment;
        fragment.selectedEntry= null;
        
        if(!fragment.paused)
            Toast.makeText(fragment.context, fragment.getString(R.string.history_edit_name_message_failed), Toast.LENGTH_LONG).show();
    }
}
