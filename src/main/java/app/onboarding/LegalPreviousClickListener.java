/*
 * Calls resume on the legal page's shared PlaybackControl; LegalFragment.onStart must have set
 * pager first.
 */
package app.onboarding;

import android.view.View;

public final class LegalPreviousClickListener implements View.OnClickListener
{
	public final LegalFragment fragment;

	public LegalPreviousClickListener (LegalFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.pager.resume();
	}
}
