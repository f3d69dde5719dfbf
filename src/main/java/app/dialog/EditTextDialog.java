/*
 * Builds a themed dialog with a title, a message and one text field, then hands that field to the
 * positive button's listener. The caller fills the public fields, through the long constructor or
 * directly, before the dialog is created, because onCreateDialog reads them only once.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

public class EditTextDialog extends BaseDialogFragment {
    public EditTextCallback callback;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public String initialText;
    public int maxLength;
    public int inputType;

    /**
     * Leaves maxLength and inputType at 0, which makes onCreateDialog skip both the length filter
     * and the input type override.
     */
    public EditTextDialog() {
    }

    public EditTextDialog(String title, String message, String positiveText, String negativeText,
                          String initialText, int maxLength, int inputType, EditTextCallback aCallback) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.initialText = initialText;
        this.maxLength = maxLength;
        this.inputType = inputType;
        callback = aCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Inflated with no parent; the view is attached to the dialog only through setView below.
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        EditText nameEditText = layout.findViewById(R.id.name_EditText);
        nameEditText.setText(initialText);
        // setFilters replaces the whole filter array, so any filters declared in the layout are
        // dropped. For example, maxLength 20 caps input at 20 characters, while 0 or a negative
        // value leaves the layout's filters in place.
        if (maxLength > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            nameEditText.setFilters(filters);
        }
        // An inputType of 0 keeps whatever input type the layout declares.
        if (inputType != 0) {
            nameEditText.setInputType(inputType);
        }
        dialogBuilder.setView(layout);
        // The listener receives the EditText itself, not a copy of its current text.
        dialogBuilder.setPositiveButton(positiveText, new RenameClickListener(this, nameEditText));
        dialogBuilder.setNegativeButton(negativeText, new CheckedClickListener(this));
        return dialogBuilder.create();
    }

    public interface EditTextCallback {
    }
}
