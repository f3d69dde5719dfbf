/*
 * Builds a themed alert dialog with positive, neutral and negative buttons, each wired to a click
 * listener that wraps this fragment. The title, message, button texts and callback are public
 * fields that must be set before the dialog is created, since there is no constructor that takes
 * them.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

public class ThreeButtonDialog extends BaseDialogFragment {
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public String neutralText;
    /**
     * One method per button; it may be left null, because the button listeners are created
     * whatever it holds.
     */
    public ButtonListener callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        builder.setTitle(title);
        builder.setMessage(message);
        // Unlike ConfirmDialog2, a listener is attached to every button unconditionally.
        builder.setPositiveButton(positiveText, new PositiveClickListener(this));
        builder.setNeutralButton(neutralText, new NeutralClickListener(this));
        builder.setNegativeButton(negativeText, new NegativeClickListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface ButtonListener {
        void onConfirm();

        void onNeutral();

        void onCancel();
    }
}
