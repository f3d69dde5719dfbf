/*
 * Opens Read_Activity for the privacy policy. It is built like EulaClickListener but uses a
 * different whatToRead value.
 */
package app.onboarding;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.Read_Activity;

public final class PrivacyPolicyClickListener implements View.OnClickListener
{
	public final LegalFragment fragment;

	public PrivacyPolicyClickListener (LegalFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		LegalFragment legal = fragment;
		Intent intent = new Intent(legal.context, Read_Activity.class);
		// Brings an existing Read_Activity forward instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("whatToRead", 2); // Privacy Policy ID is 2
		legal.startActivity(intent);
	}
}
