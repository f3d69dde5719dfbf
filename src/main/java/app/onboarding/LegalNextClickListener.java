/*
 * Asks the user to accept the legal terms with a ConfirmDialog whose title, text and button labels
 * come from string resources, while LegalPopupCallback handles each answer. The dialog is kept on
 * the fragment so LegalFragment.onPause can dismiss it.
 */
package app.onboarding;

import android.view.View;

import app.dialog.ConfirmDialog;

import com.privevex.R;

public final class LegalNextClickListener implements View.OnClickListener
{
	public final LegalFragment fragment;

	public LegalNextClickListener (LegalFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		LegalFragment legal = fragment;
		// Any earlier dialog is dismissed and released first, so the fragment holds at most one
		// dialog.
		if (legal.legalDialog != null)
		{
			legal.legalDialog.dismiss();
			legal.legalDialog = null;
		}
		legal.legalDialog = new ConfirmDialog();
		legal.legalDialog.configure(legal.getString(R.string.legal_popup_title),
				legal.getString(R.string.legal_popup_description),
				legal.getString(R.string.legal_popup_yes),
				legal.getString(R.string.legal_popup_no),
				new LegalPopupCallback(legal));
		legal.legalDialog.show(legal.getFragmentManager(), "GenericBinaryPopupFragment");
	}
}
