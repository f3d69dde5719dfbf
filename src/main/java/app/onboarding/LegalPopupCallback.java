/*
 * Handles the legal dialog's answer. Confirming records acceptance as true under "lapp" in the
 * private "preferences" file, then calls pause on the pager; cancelling only shows a long toast.
 */
package app.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.dialog.ConfirmDialog;

import com.privevex.R;

public class LegalPopupCallback implements ConfirmDialog.ConfirmListener
{
	public final LegalFragment fragment;

	public LegalPopupCallback (LegalFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onConfirm()
	{
		SharedPreferences.Editor editor = fragment.context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean("lapp", true);
		// apply writes in the background, so the pager moves on without waiting for the disk
		// write.
		editor.apply();
		fragment.pager.pause();
	}

	@Override
	public void onCancel()
	{
		LegalFragment legal = fragment;
		Toast.makeText(legal.context, legal.getString(R.string.lapp_must_agree),
				Toast.LENGTH_LONG).show();
	}
}
