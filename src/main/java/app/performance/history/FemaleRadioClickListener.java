/*
 * Makes the female radio button a toggle: a click on the already-selected button clears the group
 * so no sex is chosen, any other click marks female, and the male flag is reset in both cases.
 */
package app.performance.history;

import android.view.View;

final class FemaleRadioClickListener implements View.OnClickListener
{
    private final PersonalDataFragment owner;

    FemaleRadioClickListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        PersonalDataFragment listener= owner;
        if(listener.femaleChecked)
        {
            listener.femaleChecked= false;
            listener.sexRadioGroup.clearCheck();
        }
        else
            listener.femaleChecked= true;
        listener.maleChecked= false;
    }
}
