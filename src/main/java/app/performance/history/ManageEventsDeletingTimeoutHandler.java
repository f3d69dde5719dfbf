package app.performance.history;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Reports a delete timeout by toast, only when paused is false. whatToSend is ignored.
 */
final class ManageEventsDeletingTimeoutHandler implements TransferSession.ProgressListener
{
    private final EventDeleteHandler owner;

    ManageEventsDeletingTimeoutHandler(EventDeleteHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void onProgress(int whatToSend)
    {
        HistoryFragment fragment= owner.fragment;
        if(!fragment.paused)
            Toast.makeText(fragment.context, fragment.getString(R.string.manage_events_deleting_timeout), Toast.LENGTH_SHORT).show();
    }
}
