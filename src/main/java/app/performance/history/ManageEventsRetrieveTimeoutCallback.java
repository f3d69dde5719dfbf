package app.performance.history;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Reports a retrieve timeout by toast, only when paused is false. whatToSend is ignored.
 */
public final class ManageEventsRetrieveTimeoutCallback implements TransferSession.ProgressListener
{
    private final HistoryFragment owner;
    
    public ManageEventsRetrieveTimeoutCallback(HistoryFragment owner)
    {
        this.owner= owner;
    }
    
    @Override
    public void onProgress(final int whatToSend)
    {
        HistoryFragment fragment= owner;
        if(!fragment.paused)
            Toast.makeText(fragment.context, fragment.getString(R.string.manage_events_retrieve_timeout), Toast.LENGTH_SHORT).show();
    }
}
