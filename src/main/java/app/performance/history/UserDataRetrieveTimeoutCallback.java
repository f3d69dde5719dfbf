package app.performance.history;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Reports a load timeout by toast, only when paused is false. whatToSend is ignored.
 */
final class UserDataRetrieveTimeoutCallback implements TransferSession.ProgressListener
{
    private final PersonalDataFragment owner;

    UserDataRetrieveTimeoutCallback(PersonalDataFragment owner)
    {
        this.owner= owner;
    }

    @Override
    public void onProgress(int whatToSend)
    {
        PersonalDataFragment fragment= owner;
        if(!fragment.paused)
            Toast.makeText(fragment.context, R.string.user_data_retrieve_timeout, Toast.LENGTH_SHORT).show();
    }
}
