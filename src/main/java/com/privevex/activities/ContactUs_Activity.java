/*
 * Shows a contact form with a reason spinner and a free-text description, checks the input in
 * submitContact, and hands it as one binary packet to a TransferSession. The screen listens to
 * UdpClient only between onResume and onPause, and a message with what 76 shows a confirmation
 * toast and closes it. onPause also dismisses the open dialog and closes the pending session.
 * onCreate, onResume and submitContact each finish the screen when TierStateManager holds no tier
 * data.
 */
package com.privevex.activities;

import android.os.Bundle;
import android.os.Message;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.codec.MapUtils;
import app.activities.handlers.PausableActivity;
import app.activities.handlers.ContactSendClickListener;
import app.activities.handlers.ContactCloseClickListener;
import app.activities.handlers.ContactSendFailedListener;
import app.activities.handlers.ContactUsListener;
import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ContactUs_Activity extends PausableActivity implements MessageListener {

    public ConfirmDialog confirmDialog;
    public EditText descriptionField;
    public Spinner reasonSpinner;
    /**
     * When true, submitContact accepts any spinner position, including the first one.
     */
    public boolean reasonOptional;
    /**
     * At most one session is kept; a new submit closes the previous one before storing its own.
     */
    public TransferSession sendTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish skips setContentView and every findViewById below, so no
        // views are bound.
        if (!TierStateManager.getInstance().hasTierData()) {
            this.finish();
            return;
        }

        this.setContentView(R.layout.activity_contact_us);
        // ArrayAdapter uses the position as item id, so this order fixes the ids: 0 is the
        // no-reason entry and 1 to 5 are the reasons submitContact accepts.
        List<String> reasonOptions = new ArrayList<>();
        reasonOptions.add(this.getString(R.string.contact_reasons_none));
        reasonOptions.add(this.getString(R.string.contact_reasons_crash));
        reasonOptions.add(this.getString(R.string.contact_reasons_bug));
        reasonOptions.add(this.getString(R.string.contact_reasons_new));
        reasonOptions.add(this.getString(R.string.contact_reasons_support));
        reasonOptions.add(this.getString(R.string.contact_reasons_other));
        this.reasonOptional = false;
        this.reasonSpinner = this.findViewById(R.id.reason_Spinner);

        ArrayAdapter<String> reasonAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reasonOptions);

        this.reasonSpinner.setAdapter(reasonAdapter);
        this.descriptionField = this.findViewById(R.id.description_EditText);
        this.findViewById(R.id.cancel_Button).setOnClickListener(new ContactCloseClickListener(this));
        this.findViewById(R.id.save_Button).setOnClickListener(new ContactSendClickListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops UDP messages from reaching the screen while it is paused.
        UdpClient.getInstance().unregister(this);

        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }

        if (this.sendTask != null) {
            this.sendTask.close();
            this.sendTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!TierStateManager.getInstance().hasTierData()) {
            this.finish();
            return;
        }

        UdpClient.getInstance().register(this);
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Every other message code is ignored here.
        if (msg.what == 76) {
            Toast.makeText(this, this.getString(R.string.contact_sent), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onUpdate() {
    }

    public final void submitContact() {
        long reason = this.reasonSpinner.getSelectedItemId();
        boolean reasonValid;

        // For example, the first entry (id 0) with reasonOptional false opens the no-reason dialog
        // and nothing is sent; any earlier dialog is dismissed first so only one is shown.
        if ((reason >= 1L && reason <= 5L) || this.reasonOptional) {
            reasonValid = true;
        } else {
            reasonValid = false;
            if (this.confirmDialog != null) {
                this.confirmDialog.dismiss();
                this.confirmDialog = null;
            }

            this.confirmDialog = new ConfirmDialog();
            this.confirmDialog.configure(this.getString(R.string.contact_no_reason_dialog_title), this.getString(R.string.contact_no_reason_dialog_description), this.getString(R.string.contact_no_reason_dialog_yes), this.getString(R.string.contact_no_reason_dialog_no), new ContactUsListener(this));
            this.confirmDialog.show(this.getSupportFragmentManager(), "GenericBinaryDialog");
        }

        if (reasonValid) {
            String message = this.descriptionField.getText().toString();
            boolean messageValid;

            // Length is counted in Java chars: 4 chars are too short, 5 to 1024 go on to the link
            // checks, and more than 1024 is rejected.
            if (message.length() < 5) {
                messageValid = false;
                Toast.makeText(this, this.getString(R.string.contact_too_short), Toast.LENGTH_LONG).show();
            } else if (message.length() > 1024) {
                messageValid = false;
            } else if (!message.contains("http") && !message.contains("www")) {
                messageValid = true;
                String[] urlCheck = message.split("\\s+");
                int wordCount = urlCheck.length;

                for (int i = 0; i < wordCount; ++i) {
                    String word = urlCheck[i];
                    Matcher urlMatcher = Patterns.WEB_URL.matcher(word);

                    if (urlMatcher.matches()) {
                        messageValid = false;
                        Toast.makeText(this, this.getString(R.string.contact_url), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            } else {
                messageValid = false;
                Toast.makeText(this, this.getString(R.string.contact_url), Toast.LENGTH_LONG).show();
            }

            if (messageValid) {
                // Tier data is checked again because its payload is copied into the packet.
                if (!TierStateManager.getInstance().hasTierData()) {
                    this.finish();
                } else {
                    message = this.descriptionField.getText().toString();
                    // Packet layout: byte 0 comes from MapUtils.intToBytes(81), bytes 1 to 12 hold the
                    // tier payload, byte 13 the reason, and the UTF-8 message starts at 14. For
                    // example, a 20-byte message gives 34 bytes.
                    byte[] payload = new byte[14 + MapUtils.stringToBytes(message).length];
                    payload[0] = MapUtils.intToBytes(81)[0];
                    System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                    System.arraycopy(MapUtils.longToBytes(this.reasonSpinner.getSelectedItemId()), 0, payload, 13, 1);
                    // stringToBytes runs twice on the same text, so the copy length payload.length
                    // - 14 equals the encoded message size.
                    System.arraycopy(MapUtils.stringToBytes(message), 0, payload, 14, payload.length - 14);
                    // Closing the earlier session before replacing it keeps at most one session
                    // open from this screen.
                    if (this.sendTask != null) {
                        this.sendTask.close();
                        this.sendTask = null;
                    }

                    // The session is kept in sendTask so onPause or the next submit can close it.
                    this.sendTask = new TransferSession(this, this.getString(R.string.contact_sending), payload, 2, 2000L, 2000L, new ContactSendFailedListener(this), 0, true);
                }
            }
        }
    }
}
