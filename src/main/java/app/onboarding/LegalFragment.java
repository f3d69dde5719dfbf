/*
 * Shows the onboarding legal page and wires its previous, next, EULA and privacy policy buttons to
 * listeners that each hold a reference back to this fragment. onStart takes the shared
 * PlaybackControl from the hosting OnBoarding_Activity, and the navigation listeners call it. The
 * next listener stores its confirmation dialog in legalDialog, which onPause dismisses.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.ConfirmDialog;
import app.map.BaseFragment;
import app.ui.resources.PlaybackControl;

import com.privevex.R;
import com.privevex.activities.OnBoarding_Activity;

public class LegalFragment extends BaseFragment
{
	/**
	 * Null until onStart runs with a host activity; the listeners call it directly, so clicks must
	 * come after onStart.
	 */
	public PlaybackControl pager;
	public ConfirmDialog legalDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_onboarding_legal, container, false);

		v.findViewById(R.id.previous_Button).setOnClickListener(new LegalPreviousClickListener(LegalFragment.this));
		v.findViewById(R.id.next_Button).setOnClickListener(new LegalNextClickListener(LegalFragment.this));
		v.findViewById(R.id.readEULA_Button).setOnClickListener(new EulaClickListener(LegalFragment.this));
		v.findViewById(R.id.readPP_Button).setOnClickListener(new PrivacyPolicyClickListener(LegalFragment.this));

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Releases any dialog still held so onPause leaves no reference to it; the next click creates a
		// new one.
		if (legalDialog != null)
		{
			legalDialog.dismiss();
			legalDialog = null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The cast requires the host to be OnBoarding_Activity; any other host throws
		// ClassCastException here.
		OnBoarding_Activity activity = (OnBoarding_Activity) getActivity();
		if(activity != null )
		{
			pager = activity.pagerAdapter;
		}
	}
}
