/*
 * Makes the male radio button a toggle: a click on the already-selected button clears the group so
 * no sex is chosen, any other click marks male, and the female flag is reset in both cases.
 */
package app.performance.history;

import android.view.View;

final class MaleRadioClickListener implements View.OnClickListener
{
    private final PersonalDataFragment owner;

    MaleRadioClickListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        PersonalDataFragment listener= owner;
        if(listener.maleChecked)
        {
            listener.maleChecked= false;
            listener.sexRadioGroup.clearCheck();
        }
        else
            listener.maleChecked= true;
        listener.femaleChecked= false;
    }
}
