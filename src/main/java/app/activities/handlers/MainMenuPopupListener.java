package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.activities.MainMenu_Activity;

/**
 * A listener used to handle pop-ups for the main menu.
 * Handles actions depending on the pop-up button pressed (timeout).
 */
public class MainMenuPopupListener implements ConfirmDialog.ConfirmListener {
	public final MainMenu_Activity activity;

	public MainMenuPopupListener(MainMenu_Activity activity) {
		this.activity = activity;
	}

	/**
	 * Used by the timeout dialog. Confirm retries the connection, and cancel finishes the main
	 * menu activity.
	 */
	@Override
	public void onConfirm() {
		activity.startVersionCheck();
	}

	@Override
	public void onCancel() {
		activity.finish();
	}
}
