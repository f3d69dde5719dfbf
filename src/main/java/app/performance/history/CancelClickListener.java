package app.performance.history;

import android.view.View;

/**
 * Leaves the screen without sending anything, so unsaved edits are dropped.
 */
final class CancelClickListener implements View.OnClickListener
{
    private final PersonalDataFragment owner;

    CancelClickListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        // pops the back stack through the fragment manager
        b.k.a.k fragmentManager= owner.s;
        fragmentManager.S(fragmentManager.new i_2(null, -1, 0), false);
    }
}
