/*
 * Reveals the hidden "show more" section on the permissions page and hides the text that opened
 * it, so the section can be expanded only once per view.
 */
package app.onboarding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ShowMoreClickListener implements View.OnClickListener
{
	public final LinearLayout showMoreLayout;
	public final TextView showMoreText;

	public ShowMoreClickListener (LinearLayout showMoreLayout, TextView showMoreText)
	{
		this.showMoreLayout = showMoreLayout;
		this.showMoreText = showMoreText;
	}

	@Override
	public void onClick (View v)
	{
		showMoreLayout.setVisibility(View.VISIBLE);
		showMoreText.setVisibility(View.GONE);
	}
}
