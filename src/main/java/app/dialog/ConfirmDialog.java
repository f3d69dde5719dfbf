package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

/**
 * Two-button confirmation. Call configure() before showing it, since the fields are read only when
 * the dialog is built.
 */
public class ConfirmDialog extends BaseDialogFragment {
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.muvn_dialog_theme);
        dialogBuilder.P.d = title;
        dialogBuilder.P.f = message;
        dialogBuilder.c(positiveText, new ConfirmButtonListener(this));
        dialogBuilder.b(negativeText, new CancelButtonListener(this));
        return dialogBuilder.a();
    }

    public void configure(String aTitle, String aMessage, String aPositiveText, String aNegativeText,
                          ConfirmListener aListener) {
        title = aTitle;
        message = aMessage;
        positiveText = aPositiveText;
        negativeText = aNegativeText;
        listener = aListener;
    }

    /**
     * Each button gets its own listener bound to this dialog, which holds this callback.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
