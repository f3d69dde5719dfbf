/*
 * Calls resume on the shared PlaybackControl for an info page's previous button;
 * OnboardingPageFragment.onStart must set pager first.
 */
package app.onboarding;

import android.view.View;

public final class PreviousButtonListener implements View.OnClickListener
{
	public final OnboardingPageFragment fragment;

	public PreviousButtonListener (OnboardingPageFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.pager.resume();
	}
}
