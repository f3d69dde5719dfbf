/*
 * Shows a themed two-button confirmation dialog built from the title, message and button labels
 * held in public fields. Each button is wired to a click listener that receives this dialog.
 * configure stores all five values and must run before onCreateDialog, which reads them once when
 * the dialog is built.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

public class ConfirmDialog extends BaseDialogFragment {
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(positiveText, new FirstActionClickListener(this));
        dialogBuilder.setNegativeButton(negativeText, new SecondActionClickListener(this));
        return dialogBuilder.create();
    }

    /**
     * Only stores the values; a dialog that is already shown is not rebuilt, so later calls affect
     * only the next creation.
     */
    public void configure(String aTitle, String aMessage, String aPositiveText, String aNegativeText,
                          ConfirmListener aListener) {
        title = aTitle;
        message = aMessage;
        positiveText = aPositiveText;
        negativeText = aNegativeText;
        listener = aListener;
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
