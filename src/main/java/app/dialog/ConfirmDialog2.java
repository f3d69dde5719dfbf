package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.privevex.R;

/**
 * Dialog with one button; it has a click listener only when a callback was given, otherwise the
 * button has none.
 */
public class ConfirmDialog2 extends BaseDialogFragment {
    public String title;
    public String message;
    public String buttonText;
    public ConfirmListener callback;

    public ConfirmDialog2(String title, String message, String buttonText, ConfirmListener callback) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = callback;
    }

    @Override
    public Dialog Q0(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        b.b.c.g_2.a_2 builder = new b.b.c.g_2.a_2(context, R.style.muvn_dialog_theme);
        AlertController.b_2 params = builder.a;
        params.d = title;
        params.f = message;
        params.k = buttonText;
        // A null callback leaves the listener null, not a no-op listener.
        params.l = callback == null ? null : new FilterClickListener(this);

        // Create the AlertDialog object and return it
        return builder.a();
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
