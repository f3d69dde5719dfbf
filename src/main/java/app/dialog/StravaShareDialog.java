/*
 * Builds the Strava export form from dialog_share_strava. The name field is pre-filled from the
 * "name" argument, alongside a description field and private, trainer and commute checkboxes.
 * Cancel goes to FinishClickListener, and export goes to StravaExportClickListener, which is
 * handed all five inputs. Both buttons pass through ClickThrottle so rapid repeat taps are
 * filtered.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ui.ClickThrottle;

import com.privevex.R;

public class StravaShareDialog extends BaseDialogFragment {
  /**
   * Set by OpenStravaDialogClickListener to a ShareFragmentStravaCallback tied to the opening
   * share dialog.
   */
  public StravaShareListener listener;

  public StravaShareDialog() {
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    this.setShowsDialog(true);
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context, R.style.muvn_dialog_theme);
    View view = ((androidx.appcompat.app.AppCompatActivity)this.context).getLayoutInflater().inflate(R.layout.dialog_share_strava, null);
    builder.setView(view);
    // Arguments must be set before showing, because getArguments is read without a null check.
    Bundle args = this.getArguments();
    EditText nameText = (EditText) view.findViewById(R.id.name_EditText);
    nameText.setText(args.getString("name"));
    EditText descriptionText = (EditText) view.findViewById(R.id.description_EditText);
    CheckBox privateBox = (CheckBox) view.findViewById(R.id.private_CheckBox);
    CheckBox trainerBox = (CheckBox) view.findViewById(R.id.trainer_CheckBox);
    CheckBox commuteBox = (CheckBox) view.findViewById(R.id.commute_CheckBox);
    FinishClickListener cancelListener = new FinishClickListener(this);
    view.findViewById(R.id.cancel_Button).setOnClickListener(new ClickThrottle(cancelListener));
    // The inputs are passed as views rather than values, so the export listener reads whatever the
    // user has typed or ticked at click time.
    StravaExportClickListener exportListener = new StravaExportClickListener(this, nameText, descriptionText, privateBox, trainerBox, commuteBox);
    view.findViewById(R.id.export_Button).setOnClickListener(new ClickThrottle(exportListener));
    return builder.create();
  }

  public interface StravaShareListener {
  }
}
