package app.onboarding;

import android.view.View;

public final class PermissionsPreviousClickListener implements View.OnClickListener
{
	public final PermissionsFragment fragment;

	public PermissionsPreviousClickListener (PermissionsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick (View v)
	{
		// Calls resume on the shared control; pager must already be set by onStart.
		fragment.pager.resume();
	}
}
