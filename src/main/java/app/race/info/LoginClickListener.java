/*
 * Validates the athlete number and code typed into a RaceLoginFragment and sends them as a login
 * request. An empty field makes the fragment blink the faulty inputs. Otherwise a byte message is
 * built, any previous loading session is closed, and a new TransferSession is started whose
 * timeout goes to LoginTimeoutListener. The entered strings are stored on the fragment so the
 * reply handling can use them later.
 */
package app.race.info;

import android.view.View;

import app.codec.MapUtils;
import app.tier.state.TierStateManager;
import app.device.packet.TransferSession;
import app.util.Charsets;
import app.util.ServerClock;

import com.privevex.R;

public final class LoginClickListener implements View.OnClickListener {
    public final RaceLoginFragment owner;

    public LoginClickListener(RaceLoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        this.owner.athleteNumber = this.owner.numberEdit.getText().toString();
        // The code is upper-cased before validation and sending, so the checks and the message see
        // the same text.
        this.owner.athleteCode = this.owner.codeEdit.getText().toString().toUpperCase();
        // The argument is a field mask for blinkErrorFields: 3 marks both fields, 1 the number and
        // 2 the code.
        if (this.owner.athleteNumber.isEmpty() && this.owner.athleteCode.isEmpty()) {
            this.owner.showErrorAndBlink(3);
        } else {
            if (this.owner.athleteNumber.isEmpty()) {
                this.owner.showErrorAndBlink(1);
            } else if (this.owner.athleteCode.isEmpty()) {
                this.owner.showErrorAndBlink(2);
            } else {
                // The message is 25 bytes when signed in and 13 otherwise. Bytes 0 to 12 share one
                // layout: [0] command byte (3 signed in, 2 not), [1..2] race id, [3] early flag,
                // [4..8] number, [9..12] code.
                byte[] message;
                if (TierStateManager.getInstance().hasTierData()) {
                    // signed-in payload goes after the athlete number and code
                    message = new byte[25];
                    message[0] = MapUtils.intToBytes(3)[0];
                    System.arraycopy(TierStateManager.getInstance().getPayload(), 0, message, 13, 12);
                } else {
                    message = new byte[13];
                    message[0] = MapUtils.intToBytes(2)[0];
                }
                // Only the first two bytes of intToBytes(race.id) are copied into [1..2].
                byte[] command = MapUtils.intToBytes(this.owner.race.id);
                System.arraycopy(command, 0, message, 1, 2);
                // The early flag is 1 when race.date is more than 90*60 = 5400 units past the
                // server clock.
                message[3] = (byte) (this.owner.race.date > (ServerClock.currentServerTime() + 90 * 60) ? 1 : 0);
                byte[] number = this.owner.athleteNumber.getBytes(Charsets.UTF8);
                // Lengths are counted in UTF-8 bytes, and a non-ASCII character counts as more
                // than one byte. A six-digit number or a five-character code fails these checks,
                // and then nothing is sent and no error is shown.
                if (number.length <= 5) {
                    System.arraycopy(number, 0, message, 4, number.length);
                    // zero-pad the number to 5 bytes
                    for (int offset = number.length; offset < 5; offset++) {
                        message[offset + 4] = (byte) 0;
                    }

                    byte[] code = this.owner.athleteCode.getBytes(Charsets.UTF8);
                    if (code.length <= 4) {
                        System.arraycopy(code, 0, message, 9, code.length);
                        // zero-pad the code to 4 bytes
                        for (int offset = code.length; offset < 4; offset++) {
                            message[offset + 9] = (byte) 0;
                        }

                        if (this.owner.loadingDialog != null) {
                            this.owner.loadingDialog.close();
                            this.owner.loadingDialog = null;
                        }
                        this.owner.loadingDialog = new TransferSession(this.owner.context, this.owner.getString(R.string.athlete_loading_title),
                                message, 3, 1500L, 1500L, new LoginTimeoutListener(owner), 0, true);
                    }
                }
            }
        }
    }

}
