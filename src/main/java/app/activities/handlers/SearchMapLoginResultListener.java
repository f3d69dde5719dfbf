/*
 * Dialog listener that, on confirm, returns RESULT_OK with a login extra set to true and closes
 * the search map; cancel does nothing, so the screen stays open.
 */
package app.activities.handlers;

import android.app.Activity;
import android.content.Intent;

import app.dialog.ConfirmDialog;

import com.privevex.activities.SearchTracksOnMap_Activity;

public class SearchMapLoginResultListener implements ConfirmDialog.ConfirmListener {
	public final SearchTracksOnMap_Activity activity;
	public SearchMapLoginResultListener(SearchTracksOnMap_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("login", true);
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}

	@Override
	public void onCancel() {

	}
}
