/*
 * Opens a date picker for the personal-data form, seeded with the fragment's birthdayText, whose
 * result comes back through a DateDialogListener that writes into the same fragment.
 */
package app.performance.history;

import android.view.View;

import app.dialog.DatePickerFragment;

final class BirthdayPickerClickListener implements View.OnClickListener
{
    private final PersonalDataFragment owner;

    BirthdayPickerClickListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        PersonalDataFragment listener= owner;
        // Any picker still shown is dismissed first so dateDialog tracks at most one, which
        // onPause also dismisses.
        if(listener.dateDialog != null)
        {
            listener.dateDialog.dismiss();
            listener.dateDialog= null;
        }
        listener.dateDialog= new DatePickerFragment();
        listener.dateDialog.dateString= listener.birthdayText;
        listener.dateDialog.callback= new DateDialogListener(listener);
        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        listener.dateDialog.show(((androidx.appcompat.app.AppCompatActivity)listener.context).getSupportFragmentManager(), "DateDialogFragment");
    }
}
