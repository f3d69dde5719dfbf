/*
 * Builds one of four informational onboarding pages from a type number stored in the fragment
 * arguments. The type picks the layout, and two flags can hide the previous button or relabel
 * next. newInstance packs the type and flags into a Bundle, and onCreateView reads them back
 * before inflating. onStart takes the shared PlaybackControl from OnBoarding_Activity for the
 * button listeners to call.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.map.BaseFragment;
import app.ui.resources.PlaybackControl;

import com.privevex.R;
import com.privevex.activities.OnBoarding_Activity;

public class OnboardingPageFragment extends BaseFragment
{
    public PlaybackControl pager;
    /**
     * Set from the arguments in onCreateView; 0 or any value outside 1–4 falls to the default
     * case.
     */
    public int pageType = 0;
    public boolean fixPrevious = false; //indicates if previous button should be hidden
    public boolean fixNext = false; //indicates if next button text should be changed to "continue"


    /**
     * Arguments survive fragment recreation, unlike constructor parameters, so all state goes in
     * the Bundle; the keys must match those read in onCreateView.
     */
    public static OnboardingPageFragment newInstance(int type, boolean f_Previous, boolean f_Next)
    {
        Bundle args = new Bundle();
        args.putInt("interfaceToShow", type);
        args.putBoolean("fixPreviousButton", f_Previous);
        args.putBoolean("fixNextButton", f_Next);
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;
        Bundle args = getArguments();
        // Without arguments, the fields keep their defaults: type 0 and both flags false, so no
        // view is produced.
        if(args != null)
        {
            pageType = args.getInt("interfaceToShow");
            fixPrevious = args.getBoolean("fixPreviousButton");
            fixNext = args.getBoolean("fixNextButton");
        }

        switch(pageType)
        {
            case 1:
                v = inflater.inflate(R.layout.fragment_onboarding_training, container, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.fragment_onboarding_friends_finder, container, false);
                break;
            case 3:
                v = inflater.inflate(R.layout.fragment_onboarding_races, container, false);
                break;
            case 4:
                v = inflater.inflate(R.layout.fragment_onboarding_heart_rate, container, false);
                break;
            default:
                // A null view leaves the fragment with no UI; for example, newInstance(5, false,
                // false) shows nothing.
                return null;
        }


        // Each of the four layouts must contain previous_Button and next_Button, or these lookups
        // return null and the calls below throw.
        Button previous = v.findViewById(R.id.previous_Button);
        if(fixPrevious)
        {
            previous.setVisibility(View.GONE);
        }
        else
        {
            previous.setOnClickListener(new PreviousButtonListener(OnboardingPageFragment.this));
        }

        Button next = v.findViewById(R.id.next_Button);
        next.setOnClickListener(new NextButtonListener(OnboardingPageFragment.this));
        if(fixNext)
        {
            next.setText(R.string.onboarding_button_continue);
        }


        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        OnBoarding_Activity activity = (OnBoarding_Activity) getActivity();
        if(activity != null )
        {
            pager = activity.pagerAdapter;
        }
    }
}
