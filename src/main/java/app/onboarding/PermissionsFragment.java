/*
 * Shows the permissions onboarding page, slowly auto-scrolling its text until the user touches it,
 * and offers an expandable "show more" section. onResume creates a Handler and starts autoScroll,
 * which reposts itself every 20 ms while autoScrolling is true; onPause removes pending callbacks
 * and drops the handler. Next requests storage write access through
 * PermissionRequestClickListener, and onRequestPermissionsResult advances the pager on grant or
 * shows a toast on denial.
 */
package app.onboarding;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.map.BaseFragment;
import app.ui.resources.PlaybackControl;

import com.privevex.R;
import com.privevex.activities.OnBoarding_Activity;

public class PermissionsFragment extends BaseFragment
{
    public PlaybackControl pager;
    public ScrollView scrollView;
    public Handler scrollHandler;
    /**
     * Only ever cleared, so after the first touch auto-scroll does not restart, even in onResume.
     */
    public boolean autoScrolling = true;


    /**
     * Scrolls one pixel and reschedules itself, so at 20 ms per step the text moves about 50
     * pixels per second; the loop ends once autoScrolling is cleared or the callbacks are removed.
     */
    public final void autoScroll()
    {
        if (autoScrolling)
        {
            scrollView.scrollBy(0, 1);
            // onPause removes the pending callback before nulling scrollHandler, so this chain
            // stops instead of running against a null handler.
            scrollHandler.postDelayed(this::autoScroll, 20); // Delay in milliseconds
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_onboarding_permissions, container, false);
        scrollView = v.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new ScrollTouchListener(PermissionsFragment.this));

        LinearLayout showMoreLayout = v.findViewById(R.id.showMore_LinearLayout);
        TextView showMoreText = v.findViewById(R.id.showMore_TextView);
        showMoreText.setOnClickListener(new ShowMoreClickListener(showMoreLayout, showMoreText));

        v.findViewById(R.id.previous_Button).setOnClickListener(new PermissionsPreviousClickListener(PermissionsFragment.this));
        v.findViewById(R.id.next_Button).setOnClickListener(new PermissionRequestClickListener(PermissionsFragment.this));


        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(scrollHandler != null)
        {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array means the request was interrupted; it is ignored, and the
        // user can press next again.
        if(requestCode == 1 && grantResults.length > 0)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                pager.pause();
            }
            else if(grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                Toast.makeText(context, getString(R.string.permission_external_write),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh handler each time, since onPause discards the previous one.
        scrollHandler = new Handler();
        autoScroll();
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
