/*
 * Builds a detailed GPX document from the share dialog's event name, start time and entries, then
 * saves it through the GPX content provider. It offers the file in a system share chooser with the
 * dialog's subject and description text, and dismisses the dialog once the chooser is started.
 */
package app.dialog;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.codec.MapUtils;

import com.privevex.R;
import com.privevex.content_providers.GPX_ContentProvider;

public final class ShareGpxClickListener implements View.OnClickListener {
    public final PerformanceShareDialog performanceFragment;

    @Override
    public final void onClick(View view) {
        PerformanceShareDialog performanceFragment = this.performanceFragment;
        // eventStartTime is multiplied by 1000L, so the product is a long; a start of 1500 is
        // passed as 1500000.
        String buildGpxDetailed = MapUtils.buildGpxDetailed(performanceFragment.context, performanceFragment.eventName, performanceFragment.eventStartTime * 1000L, performanceFragment.performanceEntries);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("application/gpx+xml");
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(524288);
        } else {
            intent.addFlags(524288);
        }
        intent.putExtra("android.intent.extra.SUBJECT", performanceFragment.gpxSubject);
        intent.putExtra("android.intent.extra.TEXT", performanceFragment.shareDescription);
        // The provider singleton is created here if none exists yet, so saveGpx always has an
        // instance to run on.
        if (GPX_ContentProvider.instance == null) {
            GPX_ContentProvider.instance = new GPX_ContentProvider();
        }
        // The value saveGpx returns for the file named track.gpx is attached as the stream extra.
        intent.putExtra("android.intent.extra.STREAM", GPX_ContentProvider.instance.saveGpx(buildGpxDetailed, "track.gpx"));
        performanceFragment.startActivity(Intent.createChooser(intent, performanceFragment.getString(R.string.performance_share_chooser_title)));
        // The dialog is dismissed after the chooser has been started.
        performanceFragment.dismiss();
    }

    public ShareGpxClickListener(PerformanceShareDialog performanceFragment) {
        this.performanceFragment = performanceFragment;
    }
}
