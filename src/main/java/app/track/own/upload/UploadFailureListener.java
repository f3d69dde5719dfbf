package app.track.own.upload;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Progress listener passed to TransferSession.startPending by UploadClickListener.
 */
public class UploadFailureListener implements TransferSession.ProgressListener {
    public final AddTrackFragment fragment;

    public UploadFailureListener(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgress(final int n) {
        final AddTrackFragment fragment = this.fragment;
        // Every call, whatever n is, shows the upload-failed toast and enables the publish button
        // that UploadClickListener disabled.
        Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_upload_failed), Toast.LENGTH_LONG).show();
        this.fragment.publishButton.setEnabled(true);
    }
}
