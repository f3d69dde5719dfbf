/*
 * Binds one PrivateEvent to a TrainingFragment so the two ConfirmDialog answers act on it:
 * confirming opens tracking for the event, cancelling stops it.
 */
package app.mainmenu;

import app.dialog.ConfirmDialog;
import app.feed.PrivateEvent;

public class PrivateEventCallbacks implements ConfirmDialog.ConfirmListener {

	public final TrainingFragment fragment;
	public final PrivateEvent event;
	
	
	
	public PrivateEventCallbacks(TrainingFragment fragment, PrivateEvent event) {
		this.fragment = fragment;
		this.event = event;
	}

	@Override
	public void onConfirm() {
		fragment.openEventTracking(event);
	}

	@Override
	public void onCancel() {
		fragment.stopPrivateEvent(event);
	}

}
