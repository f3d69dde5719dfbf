/*
 * Leaves the personal-data screen by popping the owning fragment's back stack; nothing is saved,
 * so edits on the form are dropped.
 */
package app.performance.history;

import android.view.View;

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
        androidx.fragment.app.FragmentManager fragmentManager= owner.getFragmentManager();
        fragmentManager.popBackStack();
    }
}
