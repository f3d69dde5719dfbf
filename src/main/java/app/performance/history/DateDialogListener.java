/*
 * Takes the picker's result and stores the same string in birthdayIso, which SaveClickListener
 * sends, and in birthdayText, which seeds the next picker.
 */
package app.performance.history;

import app.dialog.DatePickerFragment;

public final class DateDialogListener implements DatePickerFragment.DatePickerCallback
{
    public final PersonalDataFragment owner;

    DateDialogListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDateSelected(String isoString)
    {
        PersonalDataFragment fragment= owner;
        fragment.birthdayIso= isoString;
        fragment.birthdayText= isoString;
    }
}
