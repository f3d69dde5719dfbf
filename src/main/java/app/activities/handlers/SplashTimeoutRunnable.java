package app.activities.handlers;

import com.privevex.activities.SplashScreen_Activity;

/**
 * A runnable that runs the next frame of the splash animation.
 */
public final class SplashTimeoutRunnable implements Runnable {
	public final SplashScreen_Activity activity;
	public SplashTimeoutRunnable(SplashScreen_Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each run draws one more frame. This class keeps no timing state of its own.
	 */
	@Override
	public final void run() {
		activity.animateFrame();
	}
}
