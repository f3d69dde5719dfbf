/*
 * Dialog listener for the main menu: confirming starts the version check again, cancelling
 * finishes the activity and leaves the screen.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.activities.MainMenu_Activity;

public class MainMenuNavListener implements ConfirmDialog.ConfirmListener {
	public final MainMenu_Activity activity;

	public MainMenuNavListener(MainMenu_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.startVersionCheck();
	}

	@Override
	public void onCancel() {
		activity.finish();
	}
}
