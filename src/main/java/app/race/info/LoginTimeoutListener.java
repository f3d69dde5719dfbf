package app.race.info;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class LoginTimeoutListener implements TransferSession.ProgressListener {
    public final RaceLoginFragment owner;

    public LoginTimeoutListener(RaceLoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int code) {
        // The toast is skipped while paused is set, the same flag that makes the fragment ignore
        // replies.
        if (!this.owner.paused) {
            Toast.makeText(this.owner.context, this.owner.getString(R.string.athlete_login_timed_out_title), Toast.LENGTH_SHORT).show();
        }

    }
}
