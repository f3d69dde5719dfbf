/*
 * Opens Read_Activity to show the EULA when the legal page's button is clicked, using the
 * fragment's context to build the intent.
 */
package app.onboarding;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.Read_Activity;

public final class EulaClickListener implements View.OnClickListener
{
	public final LegalFragment fragment;

	public EulaClickListener (LegalFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick (View v)
	{
		LegalFragment legal = fragment;
		Intent intent = new Intent(legal.context, Read_Activity.class);
		// Reorder-to-front brings an existing Read_Activity forward instead of stacking another
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("whatToRead", 1); // EULA ID is 1
		legal.startActivity(intent);
	}
}
