package app.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import app.util.Charsets;

import com.privevex.R;

import java.util.Objects;

/**
 * Sends the export request built from the name, description and option boxes of the export dialog.
 */
public final class StravaExportClickListener implements View.OnClickListener {
    public final StravaShareDialog dialog;
    public final CheckBox privateBox;
    public final CheckBox commuteBox;
    public final CheckBox trainerBox;
    public final EditText descriptionField;
    public final EditText nameField;

    /**
     * The dialog's listener must be a ShareFragmentStravaCallback or the cast throws; without tier
     * data the share dialog is dismissed and nothing is sent.
     */
    @Override
    public final void onClick(View view) {
        StravaShareDialog stravaShareDialog = this.dialog;
        String name = this.nameField.getText().toString();
        String description = this.descriptionField.getText().toString();
        boolean isPrivate = this.privateBox.isChecked();
        boolean isTrainer = this.trainerBox.isChecked();
        boolean isCommute = this.commuteBox.isChecked();
        StravaShareDialog.StravaShareListener stravaShareListener = stravaShareDialog.listener;
        ShareFragmentStravaCallback shareFragmentStravaCallback = (ShareFragmentStravaCallback) stravaShareListener;
        PerformanceShareDialog performanceShareDialog = shareFragmentStravaCallback.performanceFragment;
        Objects.requireNonNull(performanceShareDialog);
        if (!TierStateManager.getInstance().hasTierData()) {
            performanceShareDialog.dismiss();
            return;
        }
        byte[] bytes = name.getBytes(Charsets.UTF8);
        byte[] bytes2 = description.getBytes(Charsets.UTF8);
        int length = Math.min(bytes.length, 255);
        int length2 = Math.min(bytes2.length, 255);
        // Layout: command, session payload, owner id, event id, field lengths, option flags, then both fields
        byte[] packet = new byte[(length + 22 + length2)];
        // Offsets: 0 command, 1-12 payload, 13-16 owner id, 17-18 event id, 19-20 lengths, 21
        // flags, 22 onward both fields. A 5-byte name and an 8-byte description give a 35-byte
        // packet, with the description at 27.
        packet[0] = MapUtils.intToBytes(59)[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
        System.arraycopy(MapUtils.longToBytes(performanceShareDialog.ownerId), 0, packet, 13, 4);
        System.arraycopy(MapUtils.longToBytes(performanceShareDialog.eventId), 0, packet, 17, 2);
        // Each length keeps only the first byte that intToBytes returns.
        packet[19] = MapUtils.intToBytes(length)[0];
        packet[20] = MapUtils.intToBytes(length2)[0];
        // Bit 0 is private, bit 1 trainer and bit 2 commute; with private and commute checked the
        // flags byte is 5.
        int flags = isPrivate ? 1 : 0;
        if (isTrainer) {
            flags |= 2;
        }
        if (isCommute) {
            flags |= 4;
        }
        packet[21] = MapUtils.intToBytes(flags)[0];
        System.arraycopy(bytes, 0, packet, 22, length);
        System.arraycopy(bytes2, 0, packet, length + 22, length2);
        // Any running request is cancelled before serverRequest is replaced by the new session.
        performanceShareDialog.cancelServerRequest();
        performanceShareDialog.serverRequest = new TransferSession(performanceShareDialog.context, performanceShareDialog.getString(R.string.performance_share_dialog_exporting_strava), packet, 3, 1000L, 1000L, new ExportFailureListener(performanceShareDialog), 0, true);
    }

    public StravaExportClickListener(StravaShareDialog dialog, EditText nameField, EditText descriptionField, CheckBox privateBox, CheckBox trainerBox, CheckBox commuteBox) {
        this.dialog = dialog;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.privateBox = privateBox;
        this.trainerBox = trainerBox;
        this.commuteBox = commuteBox;
    }
}
