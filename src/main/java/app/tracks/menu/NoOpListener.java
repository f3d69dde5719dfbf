/*
 * Progress listener that ignores every onProgress call; callers share the single INSTANCE.
 */
package app.tracks.menu;

import app.device.packet.TransferSession;

public final class NoOpListener implements TransferSession.ProgressListener {

    public static final NoOpListener INSTANCE = new NoOpListener();

    @Override
    public final void onProgress(int err) {
    }
}
