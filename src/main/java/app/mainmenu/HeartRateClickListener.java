/*
 * Click handler that starts the heart-rate pairing activity from PersonalMenuFragment's context on
 * each click, with no tier-data check.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.HeartRatePairing_Activity;

public final class HeartRateClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public HeartRateClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        Intent intent = new Intent(fragment.context, HeartRatePairing_Activity.class);
        // An existing pairing activity is reordered to the front rather than created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivity(intent);
    }
}
