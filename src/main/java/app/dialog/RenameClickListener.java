/*
 * Handles the confirm button of a rename dialog for a history entry. It checks the typed name,
 * builds a rename packet and starts a TransferSession on the owning HistoryFragment, with failures
 * going to a HistoryEditNameFailedCallback. The fragment's selectedEntry and pendingName are set
 * just before the session starts and hold the entry and name being sent.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.performance.history.HistoryEditNameFailedCallback;
import app.performance.history.HistoryFragment;
import app.performance.history.HistoryHolder;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.util.Objects;

public final class RenameClickListener implements DialogInterface.OnClickListener {
    public final EditTextDialog dialog;
    public final EditText nameField;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        HistoryHolder historyHolder = (HistoryHolder) this.dialog.callback;
        String name = this.nameField.getText().toString();
        Objects.requireNonNull(historyHolder);
        // Nothing is sent when there is no tier data, when the name equals the current label, or
        // when it is longer than 32 chars; the limit counts UTF-16 chars, not encoded bytes.
        if (TierStateManager.getInstance().hasTierData() && !name.equals(historyHolder.entry.label) && name.length() <= 32) {
            // Only letters, digits and spaces are accepted
            int index = 0;
            // Any character that is not a letter, digit or space char ends the click without
            // sending; an empty name passes this loop.
            while (index < name.length()) {
                char charAt = name.charAt(index);
                if (Character.isLetterOrDigit(charAt) || Character.isSpaceChar(charAt)) {
                    index++;
                } else {
                    return;
                }
            }
            byte[] nameBytes = MapUtils.stringToBytes(name);
            // Layout: byte 0 is the command, bytes 1 to 12 the tier payload, bytes 13 and 14 the
            // entry index, and the name bytes start at 15. A 4-byte name gives a 19-byte packet.
            byte[] packet = new byte[(nameBytes.length + 15)];
            packet[0] = MapUtils.intToBytes(88)[0];
            // arraycopy throws if the payload is shorter than 12 bytes.
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
            System.arraycopy(MapUtils.intToBytes(historyHolder.entry.index), 0, packet, 13, 2);
            System.arraycopy(nameBytes, 0, packet, 15, nameBytes.length);
            HistoryFragment historyFragment = historyHolder.fragment;
            historyFragment.selectedEntry = historyHolder.entry;
            historyFragment.pendingName = name;
            // Any earlier progress session is cancelled before the new session replaces the
            // progressDialog field.
            historyFragment.cancelProgress();
            historyFragment.progressDialog = new TransferSession(historyFragment.context, historyFragment.getString(R.string.history_edit_name_message_updating), packet, 3, 1000L, 1000L, new HistoryEditNameFailedCallback(historyHolder), 0, true);
        }
    }

    public RenameClickListener(EditTextDialog dialog, EditText nameField) {
        this.dialog = dialog;
        this.nameField = nameField;
    }
}
