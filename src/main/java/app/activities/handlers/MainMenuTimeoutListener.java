package app.activities.handlers;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import app.device.packet.TransferSession;
import app.dialog.ConfirmDialog;
import app.tier.state.TierStateManager;

/**
 * A listener used to inform the user in the case the request timeout.
 */
public final class MainMenuTimeoutListener implements TransferSession.ProgressListener {
	public final MainMenu_Activity activity;

	public MainMenuTimeoutListener(MainMenu_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgress(final int rawTimeout) {
		// Only handle the timeout while the activity is in the foreground
		if ( !activity.paused ) {
			// Sign-out happens only when the timeout arrives while the screen is not paused.
			TierStateManager.getInstance().signOut(false);

			if ( !activity.paused ) {
				// Any earlier popup is dismissed first. MainMenuPopupListener then retries on
				// confirm or finishes the menu on cancel.
				activity.dismissMaintenanceDialog();
				activity.maintenanceDialog = new ConfirmDialog();
				activity.maintenanceDialog.configure(
								activity.getString(R.string.timeout_dialog_title),
								activity.getString(R.string.timeout_dialog_description),
								activity.getString(R.string.timeout_dialog_yes),
								activity.getString(R.string.timeout_dialog_no),
								new MainMenuPopupListener(activity)
						);
				activity.maintenanceDialog.show(activity.getSupportFragmentManager(),"GenericBinaryPopupFragment");
			}
		}

	}
}
