/*
 * Opens the system picker for any openable file of any MIME type. The fragment receives the chosen
 * Uri in its activity result under request code 53341.
 */
package app.track.own.upload;

import android.content.Intent;
import android.view.View;

public final class FilePickClickListener implements View.OnClickListener {
    public final AddTrackFragment fragment;

    public FilePickClickListener(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final AddTrackFragment fragment = this.fragment;
        final Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        fragment.startActivityForResult(intent, 53341);
    }
}
