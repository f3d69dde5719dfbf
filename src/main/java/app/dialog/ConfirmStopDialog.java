package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.privevex.R;

/**
 * Confirmation before stopping. The stop button runs ResumeTrackClickListener and the cancel
 * button does nothing. The showing flag keeps show and dismiss paired.
 */
public class ConfirmStopDialog extends BaseDialogFragment {
  public static final int RESULT_NONE = 0;
  public ConfirmStopListener listener;
  public boolean showing = false;

  public ConfirmStopDialog() {
    super();
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    b.b.c.g_2.a_2 dialogBuilder = new b.b.c.g_2.a_2(this.activity, R.style.muvn_dialog_theme);
    AlertController.b_2 params = dialogBuilder.a;
    params.d = params.a.getText(R.string.stop_title);
    params = dialogBuilder.a;
    params.f = params.a.getText(R.string.stop_description);
    ResumeTrackClickListener stopListener = new ResumeTrackClickListener(this);
    params = dialogBuilder.a;
    params.g = params.a.getText(R.string.stop_stop);
    params = dialogBuilder.a;
    params.h = stopListener;
    NoOpClickListener noOpListener = NoOpClickListener.INSTANCE;
    params = dialogBuilder.a;
    params.i = params.a.getText(R.string.stop_cancel);
    params = dialogBuilder.a;
    params.j = noOpListener;
    return dialogBuilder.a();
  }

  /**
   * Calling show again before dismiss does nothing, so the fragment is never added twice.
   */
  public void show(b.k.a.j fragmentManager, String tag) {
    if (!this.showing) {
      this.showing = true;
      super.show(fragmentManager, tag);
    }

  }

  /**
   * Forwards only while showing and always clears the flag, so calling dismiss twice does nothing
   * the second time.
   */
  public void dismiss() {
    if (this.showing) {
      super.dismiss();
    }

    this.showing = false;
  }

  public interface ConfirmStopListener {
  }
}
