package app.activities.handlers;

import android.view.View;

import com.privevex.activities.SplashScreen_Activity;

/**
 * A runnable used to render the animation.
 * Used to set the proper measure values for the animation.
 */
public final class SplashLayoutRunnable implements Runnable {
	public final SplashScreen_Activity activity;
	public final View view;

	public SplashLayoutRunnable(SplashScreen_Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		activity.topStartY = view.getHeight();
		activity.bottomStartY = activity.topImage.getHeight();

		activity.bottomLogoOffset = (float) activity.bottomImage.getHeight();

		// Measured pixel heights are multiplied by ten. A 120 px top image gives topSpeed 1200,
		// and an 80 px bottom image gives bottomSpeed -800, the opposite direction.
		activity.topSpeed = activity.bottomStartY * 10.0f;
		activity.bottomSpeed = - activity.bottomLogoOffset * 10.0f;

		activity.pauseState|=1; //Signal that layout is done

		//Start the animation once both flags are set
		if (activity.pauseState==3) {
			// Cleared before starting, so another start needs both bits set again.
			activity.pauseState = 0;
			activity.startAnimation();
		}
	}
}
