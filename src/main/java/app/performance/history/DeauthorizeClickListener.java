/*
 * Handles a tap on the deauthorize control. Without tier data it just pops the back stack.
 * Otherwise it builds a 13-byte request, opens a transfer session for it on the fragment, and
 * passes a DeauthorizeTimeoutListener to that session.
 */
package app.performance.history;

import android.view.View;

import com.privevex.R;

import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import app.codec.MapUtils;

import java.util.Objects;

public final class DeauthorizeClickListener implements View.OnClickListener
{
    public final StravaAccountFragment fragment;

    public final void onClick(View view)
    {
        StravaAccountFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        if (!TierStateManager.getInstance().hasTierData()) {
            fragment.popBackStack();
        }
        else {
            // Byte 0 is the first byte that MapUtils.intToBytes yields for 60, and bytes 1 to 12
            // take the first 12 bytes of the tier payload, so the array is filled exactly.
            byte[] bArr = new byte[13];
            bArr[0] = MapUtils.intToBytes(60)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, bArr, 1, 12);
            // The old loading dialog is dismissed before loadingDialog is overwritten with the new
            // session.
            fragment.dismissLoadingDialog();
            fragment.loadingDialog = new TransferSession(fragment.context, fragment.getString(R.string.performance_deauthorize_strava), bArr, 3, 1000, 1000, new DeauthorizeTimeoutListener(fragment), 0, false);
        }
    }

    public DeauthorizeClickListener(StravaAccountFragment fragment) {
        this.fragment = fragment;
    }
}
