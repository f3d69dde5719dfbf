/*
 * Shows the first onboarding page, whose single get-started button calls pause on the shared
 * PlaybackControl. onStart fetches that control from OnBoarding_Activity after onCreateView has
 * built the view. For that reason the listener holds the fragment rather than the pager and reads
 * pager only at click time.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.BaseFragment;
import app.ui.resources.PlaybackControl;

import com.privevex.R;
import com.privevex.activities.OnBoarding_Activity;

public class WelcomeFragment extends BaseFragment
{
	public PlaybackControl pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v =  inflater.inflate(R.layout.fragment_onboarding_welcome, container, false);

        v.findViewById(R.id.getStarted_Button).setOnClickListener(new GetStartedClickListener(WelcomeFragment.this));

        return v;
    }

	@Override
	public void onStart()
	{
		// Same as the other onboarding pages: pager comes from the hosting OnBoarding_Activity and
		// stays null when getActivity() returns null.
		super.onStart();
		OnBoarding_Activity activity = (OnBoarding_Activity) getActivity();
		if(activity != null )
		{
			pager = activity.pagerAdapter;
		}
	}
}
