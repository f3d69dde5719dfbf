package app.performance.history;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Reports a save timeout by toast, only when paused is false. whatToSend is ignored.
 */
final class UserDataUpdateTimeoutCallback implements TransferSession.ProgressListener
{
    private final PersonalDataFragment owner;

    UserDataUpdateTimeoutCallback(PersonalDataFragment owner)
    {
        this.owner= owner;
    }

    @Override
    public void onProgress(int whatToSend)
    {
        PersonalDataFragment fragment= owner;
        if(!fragment.paused)
            Toast.makeText(fragment.context, R.string.user_data_update_timeout, Toast.LENGTH_SHORT).show();
    }
}
