/*
 * Moves past the permissions page once external-storage write access is held. On API 23 and later,
 * where this permission is granted at run time, it asks first if the permission is missing; on
 * older versions it is granted at install, so the pager advances directly.
 */
package app.onboarding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentHostCallback;

public final class PermissionRequestClickListener implements View.OnClickListener
{
	public final PermissionsFragment fragment;

	public PermissionRequestClickListener (PermissionsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick (View v)
	{
		PermissionsFragment permissions = fragment;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int externalWrite = permissions.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Request code 1 must match the check in PermissionsFragment.onRequestPermissionsResult.
			if (externalWrite == PackageManager.PERMISSION_DENIED)
			{
				String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				// The answer arrives later in onRequestPermissionsResult, which calls pause only
				// when the permission was granted.
				permissions.requestPermissions(params, 1);
			}
			else
			{
				permissions.pager.pause();
			}
		}
		else
		{
			permissions.pager.pause();
		}
	}
}
