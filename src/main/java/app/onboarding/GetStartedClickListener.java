package app.onboarding;

import android.view.View;

public final class GetStartedClickListener implements View.OnClickListener
{
	public final WelcomeFragment fragment;

	public GetStartedClickListener (WelcomeFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		// Relies on pager having been set in WelcomeFragment.onStart.
		fragment.pager.pause();
	}
}
