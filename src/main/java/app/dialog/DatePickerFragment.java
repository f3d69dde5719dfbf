/*
 * Shows a date picker preset from a yyyy-MM-dd string and reports the picked date back.
 * onCreateDialog parses dateString and falls back to the current date. onDateSet formats the
 * picked date twice: an ISO string goes to the callback, and a long, locale-formatted date goes
 * into the owner's birthday field. The callback must be a DateDialogListener, because onDateSet
 * casts it.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import app.performance.history.DateDialogListener;

import com.privevex.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
    public DatePickerCallback callback;
    public String dateString;

    public interface DatePickerCallback {
        /** Gets the chosen date as yyyy-MM-dd. */
        void onDateSelected(String isoString);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Calendar instance = Calendar.getInstance();
        // Only a 10-character string is parsed; null or any other length leaves the calendar at
        // the current date.
        if (this.dateString != null && this.dateString.length() == 10) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = simpleDateFormat.parse(this.dateString);
            } catch (ParseException e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (date != null) {
                instance.setTime(date);
            }
        }
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, so a stored
        // March date opens with month index 2.
        return new DatePickerDialog(this.context, R.style.muvn_date_picker_dialog_theme, this, instance.get(1), instance.get(2), instance.get(5));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based like GregorianCalendar's, so it is passed through
        // unchanged.
        Date time = new GregorianCalendar(year, month, dayOfMonth).getTime();
        String isoDate = new SimpleDateFormat("yyyy-MM-dd").format(time);
        // Style 1 is DateFormat.LONG, which spells out the month in the default locale.
        String displayDate = DateFormat.getDateInstance(1).format(time);
        DateDialogListener dateDialogListener = (DateDialogListener) this.callback;
        dateDialogListener.onDateSelected(isoDate);
        dateDialogListener.owner.birthdayEditText.setText(displayDate);
    }
}
