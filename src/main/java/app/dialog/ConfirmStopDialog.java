/*
 * Shows a stop confirmation alert whose positive button runs ResumeTrackClickListener and whose
 * negative button does nothing. The showing flag keeps the dialog from being shown twice. It also
 * keeps dismiss from running when nothing is shown, and it is reset however the dialog closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privevex.R;

public class ConfirmStopDialog extends BaseDialogFragment {
  public static final int RESULT_NONE = 0;
  public ConfirmStopListener listener;
  /**
   * Set by show and cleared by dismiss and onDismiss, so it mirrors whether this fragment's dialog
   * is on screen.
   */
  public boolean showing = false;

  public ConfirmStopDialog() {
    super();
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context, R.style.muvn_dialog_theme);
    dialogBuilder.setTitle(R.string.stop_title);
    dialogBuilder.setMessage(R.string.stop_description);
    ResumeTrackClickListener stopListener = new ResumeTrackClickListener(this);
    dialogBuilder.setPositiveButton(R.string.stop_stop, stopListener);
    NoOpClickListener noOpListener = NoOpClickListener.INSTANCE;
    dialogBuilder.setNegativeButton(R.string.stop_cancel, noOpListener);
    return dialogBuilder.create();
  }

  public void show(androidx.fragment.app.FragmentManager fragmentManager, String tag) {
    // A second show while visible is ignored. Show is also skipped once the manager has saved its
    // state, because DialogFragment.show commits a fragment transaction and that is not allowed
    // after state is saved.
    if (!this.showing && !fragmentManager.isStateSaved()) {
      this.showing = true;
      super.show(fragmentManager, tag);
    }

  }

  public void dismiss() {
    if (this.showing) {
      super.dismiss();
    }

    this.showing = false;
  }

  /**
   * Clears the flag also when the dialog closes through a button or back press, so a later show is
   * accepted.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    this.showing = false;
  }

  public interface ConfirmStopListener {
  }
}
