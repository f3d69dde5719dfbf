/*
 * Loads the picked file into the fragment's EncodedTrack, deflates its encoded bytes, and stores
 * the result in fragment.trackData. It then posts one UI-thread runnable: BadFileDialogRunnable if
 * loading fails, LoadFailedRunnable if deflation fails, TrackTooBigRunnable if the output is too
 * large, and TrackFileSetupRunnable otherwise.
 */
package app.track.own.upload;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.codec.MapUtils;

import java.util.zip.Deflater;

public final class TrackCompressRunnable implements Runnable {
    public final Intent intent;
    public final AddTrackFragment fragment;

    public TrackCompressRunnable(final AddTrackFragment fragment, final Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        final Intent intent = this.intent;
        if (fragment.uploader.loadFromUri(fragment.context, intent.getData())) {
            final int length = fragment.uploader.encode().length;
            // Example: 100000 encoded bytes give a buffer of 100000 + 24 + 64 = 100088 bytes, so a
            // single deflate call after finish() can hold all the output.
            final byte[] dst = new byte[length + (length >> 12) + 64];
            final byte[] encode = fragment.uploader.encode();
            // The output buffer is sized above Deflate's worst-case output for this length.
            final Deflater deflater = new Deflater(9);
            deflater.setInput(encode);
            deflater.finish();
            int deflate;
            try {
                deflate = deflater.deflate(dst);
            } catch (Exception ex) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                // A thrown error is folded into -1, so the same <= 0 check below routes it to
                // LoadFailedRunnable.
                deflate = -1;
            } finally {
                // end() releases the Deflater's native memory on both the success and the failure
                // path.
                deflater.end();
            }
            if (deflate <= 0) {
                ((AppCompatActivity) fragment.context).runOnUiThread(new LoadFailedRunnable(fragment));
            } else if (deflate > 261120) {
                ((AppCompatActivity) fragment.context).runOnUiThread(new TrackTooBigRunnable(fragment));
            } else {
                // trackData is laid out as three header bytes from MapUtils.intToBytes of the
                // uncompressed length, followed by the deflated bytes. UploadClickListener appends
                // it whole to its packet.
                fragment.trackData = new byte[deflate + 3];
                System.arraycopy(MapUtils.intToBytes(length), 0, fragment.trackData, 0, 3);
                System.arraycopy(dst, 0, fragment.trackData, 3, deflate);
                ((AppCompatActivity) fragment.context).runOnUiThread(new TrackFileSetupRunnable(fragment, intent));
            }
        } else {
            ((AppCompatActivity) fragment.context).runOnUiThread(new BadFileDialogRunnable(fragment));
        }
    }
}
