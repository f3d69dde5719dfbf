package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.privevex.R;

/**
 * Dialog with three button labels and one ButtonListener callback.
 */
public class ThreeButtonDialog extends BaseDialogFragment {
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public String neutralText;
    public ButtonListener callback;

    @Override
    public Dialog Q0(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        b.b.c.g_2.a_2 builder = new b.b.c.g_2.a_2(context, R.style.muvn_dialog_theme);
        AlertController.b_2 params = builder.a;
        params.d = title;
        params.f = message;
        // Each label is set together with a click listener wrapping this dialog, so every button
        // reports back to it.
        builder.c(positiveText, new PositiveClickListener(this));
        params.k = neutralText;
        params.l = new NegativeClickListener(this);
        builder.b(negativeText, new NeutralClickListener(this));

        // Create the AlertDialog object and return it
        return builder.a();
    }

    public interface ButtonListener {
        void onConfirm();

        void onNeutral();

        void onCancel();
    }
}
