/*
 * Progress listener for the deauthorize transfer session. Each callback ignores its argument and
 * shows a short toast with the deauthorize-timeout string.
 */
package app.performance.history;

import android.widget.Toast;

import com.privevex.R;

import app.device.packet.TransferSession;
import app.map.BaseFragment;

public final class DeauthorizeTimeoutListener implements TransferSession.ProgressListener
{
    public final StravaAccountFragment fragment;

    public final void onProgress(int i2)
    {
        // This is read through the BaseFragment type, which supplies paused and context.
        BaseFragment fragment = this.fragment;
        // The timeout toast shows only while paused is false.
        if (!fragment.paused) {
            Toast.makeText(fragment.context, R.string.performance_deauthorize_strava_timeout, Toast.LENGTH_SHORT).show();
        }
    }

    public DeauthorizeTimeoutListener(StravaAccountFragment fragment) {
        this.fragment = fragment;
    }
}
