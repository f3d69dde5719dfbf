package app.activities.handlers;

import android.view.View;

import settings.PreferenceStore;

import com.privevex.activities.HeartRatePairing_Activity;

/**
 * A listener for handling press on reset button to unpair a sensor.
 */
public final class HeartRateResetClickListener implements View.OnClickListener {
	public final HeartRatePairing_Activity activity;

	public HeartRateResetClickListener(HeartRatePairing_Activity activity) {
		this.activity = activity;
	}

	/**
	 * Unpairs at once, with no confirmation step.
	 */
	@Override
	public final void onClick(View clickView) {
		//Erase the sensor address and save the preferences
		PreferenceStore.heartRateSensorAddress = "";
		// Saved right away, so the cleared address persists even if the screen closes next.
		PreferenceStore.savePreferences(activity);

		//Change the display to reflect the unpaired state
		activity.showPairedDevice(null);
	}
}
