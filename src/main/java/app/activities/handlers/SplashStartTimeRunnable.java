package app.activities.handlers;

import com.privevex.activities.SplashScreen_Activity;

/**
 * A runnable used to render the animation.
 * Used to set the proper start time for the animation.
 */
public final class SplashStartTimeRunnable implements Runnable {
	public final SplashScreen_Activity activity;

	public SplashStartTimeRunnable(SplashScreen_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		long now = System.currentTimeMillis();
		// Both clocks get one timestamp, so the first frame sees zero elapsed time for both the
		// step and the frame.
		activity.stepStartTime = activity.lastFrameTime = now;

		activity.animateFrame();
	}
}
