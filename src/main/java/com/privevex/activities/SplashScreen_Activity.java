/*
 * Plays a timed splash animation and then opens either onboarding or the main menu. onResume calls
 * startAnimation once both pauseState bits are set. From there animateFrame advances a phase
 * counter and, while the animation is still running, queues a SplashTimeoutRunnable on the shared
 * handler through scheduleFrame. Phases 0 to 4 drop and bounce the top and bottom images, 5 and 6
 * fade in the overlay, logo and news, 7 holds for a second, and any later phase calls
 * launchNextScreen. A touch, a return after onStop or the end of the animation all lead to
 * launchNextScreen, whose launched flag lets only the first call start an activity.
 */
package com.privevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.activities.handlers.SplashLayoutRunnable;
import app.activities.handlers.SplashStartTimeRunnable;
import app.activities.handlers.SplashTimeoutRunnable;
import app.activities.handlers.PausableActivity;
import app.geometry.Quadratic;
import settings.PreferenceStore;

import com.privevex.R;

public class SplashScreen_Activity extends PausableActivity
{
	public final static int START_STATE = 0;
	public LinearLayout overlayLayout;
	public ImageView logoView;
	public ImageView topImage;
	public ImageView bottomImage;
	public LinearLayout newsLayout;
	public Handler handler;
	public Quadratic topAnimator;
	public Quadratic bottomAnimator;
	public float topStartY;
	public float topSpeed;
	public float bottomStartY;
	public float bottomLogoOffset;
	public float bottomSpeed;
	public long stepStartTime;
	public long lastFrameTime;
	/**
	 * Animation step: 0 to 4 bounce, 5 reveal, 6 fade-in, 7 hold, and 8 or above launches the next
	 * screen.
	 */
	public int phase;
	/**
	 * Set by the first launchNextScreen call so later taps, frames or restarts cannot start a
	 * second activity.
	 */
	public boolean launched = false;
	public boolean wasStopped = false;
	/**
	 * Two start flags: onResume sets 0b10, and the animation starts only when 0b01 is set as well.
	 */
	public byte pauseState = 0;
	
	/**
	 * Keeps frames about 33 ms apart by subtracting the time since the previous frame; e.g. 20 ms
	 * elapsed posts after 13 ms, while 40 ms elapsed posts at once because the delay is not
	 * positive.
	 */
	public final void scheduleFrame(long timeElapsed) {
		// About 30 frames per second
		long delay = 33L - timeElapsed;
		
		if(delay <= 0)
			handler.post(new SplashTimeoutRunnable(this));
		else
			handler.postDelayed(new SplashTimeoutRunnable(this), delay);
	}
	
	public final void animateFrame() {
		//Get time elapsed
		long now = System.currentTimeMillis();
		// Seconds since the current phase began; each phase change resets stepStartTime, so the
		// animators and the fade restart from time zero.
		double time = (double)(now - stepStartTime) / 1000.0;
		long timeElapsed = now - lastFrameTime;
		lastFrameTime = now;
		
		//See in wich level the animation is
		if(phase >= 0 && phase <= 4) {
			//Animate top image
			double y1 = topAnimator.positionAt(time);
			
			//Animate bottom image
			double y2 = bottomAnimator.positionAt(time);
			
			//See if it reached top
			if((phase == 0 || phase == 2 || phase == 4) && y1 >= 0.0) {
				//Set initial state
				stepStartTime = now;
				// The top image reached y = 0 during a falling phase, so phase moves to the next
				// rising phase, or to 5 after the third impact.
				phase++;
				
				//Set initial positions
				topAnimator.initialPosition = 0.0;
				// Bounce: reverse the velocity at impact and halve it so each bounce is weaker; an
				// impact speed of 400 restarts at -200.
				topAnimator.initialVelocity = -topAnimator.velocityAt(time) * 0.5;
				topImage.setY((float)0);
				
				// The bottom image snaps to its resting offset on every impact and rebounds with
				// the same reversed, halved velocity.
				bottomAnimator.initialPosition = bottomStartY - bottomLogoOffset;
				bottomAnimator.initialVelocity = -bottomAnimator.velocityAt(time) * 0.5;
				bottomImage.setY(bottomStartY - bottomLogoOffset);
			}
			else {
				//Set image positions
				topImage.setY((float)y1);
				bottomImage.setY((float)y2);
			}
			
			//See if image is traveling down and should change direction
			if((phase == 1 || phase == 3) && topAnimator.velocityAt(time) > 0) {
				// A positive velocity means the image has peaked and is falling again, so the next
				// falling phase can detect the following impact.
				phase++;
			}
			
			//Schedule next frame
			scheduleFrame(timeElapsed);
		}
		else if(phase == 5) {
			//Show overlay, logo and news fully transparent before fading them in
			stepStartTime = now;
			phase++;
			// The views become visible at alpha 0 so the next phase can fade them in from nothing.
			overlayLayout.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.VISIBLE);
			overlayLayout.setAlpha(0.0f);
			logoView.setAlpha(0.0f);
			newsLayout.setVisibility(View.VISIBLE);
			newsLayout.setAlpha(0.0f);
			
			scheduleFrame(timeElapsed);
		}
		else if(phase == 6) {
			// The fade lasts about a third of a second: at 0.2 s alpha is 0.6, and past 0.333 s it
			// is clamped to 1 and the hold phase begins.
			float alpha = (float)(3.0 * time);
			if(alpha > 1) {
				//Fade-in ended
				stepStartTime = now;
				phase++;
				alpha = 1.0f;
			}
			
			//Fade stuff
			overlayLayout.setAlpha(alpha);
			logoView.setAlpha(alpha);
			newsLayout.setAlpha(alpha);
			
			//Schedule next frame
			scheduleFrame(timeElapsed);
		}
		else if(phase == 7) {
			// Hold the final frame for one second; the frame after the phase changes launches the
			// next screen.
			if(time > 1.0) {
				//Next Activity
				phase++;
			}
			
			//Wait for next frame
			scheduleFrame(timeElapsed);
		}
		else {
			//Start other Activity
			launchNextScreen();
		}
	}
	
	/**
	 * Places the top image above the screen at -topStartY and the bottom image at bottomStartY,
	 * then resets phase to 0 before posting the start runnable.
	 */
	public final void startAnimation() {
		//Hide text and logo
		overlayLayout.setVisibility(View.GONE);
		logoView.setVisibility(View.GONE);
		
		//Create Quadratic animators
		topAnimator = new Quadratic(-topStartY, 0, topSpeed);
		topImage.setY((float)(-topStartY));
		bottomAnimator = new Quadratic(bottomStartY, 0, bottomSpeed);
		bottomImage.setY((float)bottomStartY);
		
		//Start animation timer
		phase = 0;
		handler.post(new SplashStartTimeRunnable(this));
	}
	
	public final void launchNextScreen() {
		if(!launched) {
			launched = true;
			
			//Remove update event handlers
			handler.removeCallbacksAndMessages(null);
			
			//Start new Activity
			Intent nextAct;
			// Onboarding opens if any of the seven tested bits of viewedBoardScreens is clear; the
			// main menu opens only when all of them are set.
			if (((PreferenceStore.viewedBoardScreens & 0b1) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x0100) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x0200) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x0400) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x0800) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x10000) == 0) ||
					((PreferenceStore.viewedBoardScreens & 0x20000) == 0))
				nextAct = new Intent(this, OnBoarding_Activity.class);
			else
				nextAct = new Intent(this, MainMenu_Activity.class);
			// Brings an existing instance of the target activity to the front instead of stacking
			// a new one.
			nextAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(nextAct);
			// Finishing removes the splash from the back stack.
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Load preferences
		PreferenceStore.loadPreferences(this);

		// When the launcher starts this activity in a task that already holds other activities, it
		// closes at once so the user returns to that task instead of replaying the splash.
		if(!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			
			finish();
			return;
		}
		
		
		View rootView = getLayoutInflater().inflate(R.layout.activity_splash_screen, null);
		overlayLayout = rootView.findViewById(R.id.splashOverlay_LinearLayout);
		logoView = rootView.findViewById(R.id.splashLogo_ImageView);
		topImage = rootView.findViewById(R.id.splashTop_ImageView);
		bottomImage = rootView.findViewById(R.id.splashBottom_ImageView);
		newsLayout = rootView.findViewById(R.id.news_LinearLayout);
		handler = new Handler();
		
		//activity_splash_screen.xml
		setContentView(rootView);
		// Posting to the root view defers the runnable until the view is attached to the window.
		rootView.post(new SplashLayoutRunnable(this, rootView));
	}
	
	@Override
	public void onResume() {
		super.onResume();

		pauseState |= 0b10;
		// Clearing both flags after starting means a later resume alone cannot restart the
		// animation.
		if(pauseState == 0b11) {
			// Only start once both flags are set
			pauseState = 0;
			startAnimation();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		//Jump to the end of the animation when coming back
		if(wasStopped) {
			//Set current animation position
			topImage.setY(0);
			// Same resting position that each bounce snaps the bottom image to.
			bottomImage.setY(bottomStartY - bottomLogoOffset);
			overlayLayout.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.VISIBLE);
			overlayLayout.setAlpha(1.0f);
			logoView.setAlpha(1.0f);
			// onStop removed all pending frames, so instead of resuming mid-animation the activity
			// jumps to the final layout and leaves.
			launchNextScreen();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		handler.removeCallbacksAndMessages(null);
		// Tells the next onStart that this is a return, not the first start.
		wasStopped = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Skip the animation
		launchNextScreen();
		
		// The touch still reaches the default handler; repeated touches are ignored because
		// launchNextScreen runs only once.
		return super.onTouchEvent(event);
	}
}
