/*
 * Builds a themed alert dialog with a title, a message and a single neutral button, taking all
 * four values from public fields that are set through the constructor or directly.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

public class ConfirmDialog2 extends BaseDialogFragment {
    public String title;
    public String message;
    public String buttonText;
    public ConfirmListener callback;

    /**
     * The fragment framework recreates fragments through this no-argument constructor, which
     * leaves every field null, so they must be assigned before onCreateDialog runs.
     */
    public ConfirmDialog2() {
    }

    public ConfirmDialog2(String title, String message, String buttonText, ConfirmListener callback) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        builder.setTitle(title);
        builder.setMessage(message);
        // With a null callback the button gets no listener, so pressing it only dismisses the
        // dialog.
        builder.setNeutralButton(buttonText, callback == null ? null : new FilterClickListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Supplied by the caller; whether it is null decides if the button gets a click listener.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
