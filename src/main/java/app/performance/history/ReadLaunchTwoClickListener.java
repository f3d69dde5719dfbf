/*
 * Opens Read_Activity with the extra whatToRead set to 2; FLAG_ACTIVITY_REORDER_TO_FRONT brings a
 * running instance of that activity forward instead of stacking a new one.
 */
package app.performance.history;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.Read_Activity;

final class ReadLaunchTwoClickListener implements View.OnClickListener
{
    private final OptionsFragment owner;

    ReadLaunchTwoClickListener(OptionsFragment owner)
    {
        this.owner= owner;
    }

    @Override
    public void onClick(View v)
    {
        OptionsFragment listener= owner;
        Intent intent= new Intent(listener.context, Read_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("whatToRead", 2);
        listener.startActivity(intent);
    }
}
