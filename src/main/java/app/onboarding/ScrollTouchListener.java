/*
 * Stops auto-scroll on the first touch; returning false leaves the event to the ScrollView, so
 * manual scrolling still works.
 */
package app.onboarding;

import android.view.MotionEvent;
import android.view.View;

public final class ScrollTouchListener implements View.OnTouchListener
{
	public final PermissionsFragment fragment;

	public ScrollTouchListener (PermissionsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
		fragment.autoScrolling = false;
		return false;
	}
}
