/*
 * Starts a status request on the account fragment only when tier data is present; without it the
 * click shows a short need-to-login toast and nothing is sent.
 */
package app.performance.history;

import android.view.View;
import android.widget.Toast;

import app.tier.state.TierStateManager;

import com.privevex.R;

final class LoginRequiredClickListener implements View.OnClickListener
{
    private final StravaAccountFragment owner;

    LoginRequiredClickListener(StravaAccountFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        StravaAccountFragment listener= owner;
        if(TierStateManager.getInstance().hasTierData())
            listener.sendStatusRequest(true);
        else
            Toast.makeText(listener.context, listener.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
    }
}
