/*
 * Handles a click on a dialog shown by SearchTracksOnMap_Activity, whichever button was pressed,
 * since the index is not read. It stops location updates first and then refreshes the visible map
 * area.
 */
package app.activities.handlers;

import android.content.DialogInterface;

import com.privevex.activities.SearchTracksOnMap_Activity;

public final class SearchTracksDialogListener implements DialogInterface.OnClickListener {
    public final SearchTracksOnMap_Activity activity;
    public SearchTracksDialogListener(SearchTracksOnMap_Activity activityIn) {
        this.activity=activityIn;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SearchTracksOnMap_Activity searchActivity = this.activity;
        searchActivity.stopLocationListener();
        searchActivity.refreshVisibleArea();
    }
}
