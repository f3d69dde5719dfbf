package app.onboarding;

import android.view.View;

/**
 * Relies on pager having been assigned in the fragment's onStart.
 */
public final class NextButtonListener implements View.OnClickListener
{
	public final OnboardingPageFragment fragment;

	public NextButtonListener (OnboardingPageFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick (View v)
	{
		fragment.pager.pause();
	}
}
