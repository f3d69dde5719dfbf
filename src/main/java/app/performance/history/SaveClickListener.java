/*
 * Packs the personal-data form into one update packet and sends it through a new TransferSession,
 * replacing any pending one; without tier data it only pops the back stack. Field order and
 * encodings match what PersonalDataFragment.onMessageReceived reads: inverted privacy bits, offset
 * single-byte weight and height with 0 as unset.
 */
package app.performance.history;

import android.view.View;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.util.Charsets;

import com.privevex.R;

import java.util.Locale;

final class SaveClickListener implements View.OnClickListener
{
    private final PersonalDataFragment owner;

    SaveClickListener(PersonalDataFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        PersonalDataFragment listener= owner;
        if(TierStateManager.getInstance().hasTierData())
        {
            String name= listener.nameEditText.getText().toString();

            // 'M' only when male alone is checked, 'F' only when female alone is checked; neither
            // or both give 0.
            byte sex= (listener.maleRadioButton.isChecked() && !listener.femaleRadioButton.isChecked() ? (byte)'M' : 0);
            if(!listener.maleRadioButton.isChecked() && listener.femaleRadioButton.isChecked())
                sex= (byte)'F';

            int weight;
            String tmp= listener.weightEditText.getText().toString();
            // Text shorter than two characters, such as "7", counts as unset and sends 0; balance
            // takes the typed value before clamping.
            if(tmp.length() >= 2)
            {
                //noinspection WrapperTypeMayBePrimitive
                Integer value= Integer.parseInt(tmp);
                TierState.getInstance().balance= value;
                // Non-zero weights are clamped to 40..294 and shifted by 39 to fit one byte
                // 1..255: 75 becomes 36, 30 becomes 1, 300 becomes 255.
                if(value != 0)
                {
                    if(value < 40)
                        value= 40;
                    else if(value > 294)
                        value= 294;
                    value-= 39;
                }
                weight= value;
            }
            else
            {
                TierState.getInstance().balance= 0;
                weight= 0;
            }

            int height;
            tmp= listener.heightEditText.getText().toString();
            if(tmp.length() >= 2)
            {
                //noinspection WrapperTypeMayBePrimitive
                Integer value= Integer.parseInt(tmp);
                // Height uses the same scheme with range 60..314 and offset 59, so 175 becomes
                // 116.
                if(value != 0)
                {
                    if(value < 60)
                        value= 60;
                    else if(value > 314)
                        value= 314;
                    value-= 59;
                }
                height= value;
            }
            else
                height= 0;

            String countryIso= "";
            Locale[] locales= Locale.getAvailableLocales();
            // Turns the spinner's display name back into a code using the first locale whose
            // trimmed display country matches; countryIso stays empty when none does.
            for(Locale locale : locales)
            {
                if(locale.getDisplayCountry().trim().equals(listener.countrySpinner.getSelectedItem().toString()))
                {
                    countryIso= locale.getCountry();
                    break;
                }
            }

            // A set bit marks a box left unchecked.
            byte privacy= 0;
            if(!listener.namePrivacyCheckBox.isChecked())
                privacy|= (byte)0x01;
            if(!listener.sexPrivacyCheckBox.isChecked())
                privacy|= (byte)0x02;
            if(!listener.birthdayPrivacyCheckBox.isChecked())
                privacy|= (byte)0x04;
            if(!listener.countryPrivacyCheckBox.isChecked())
                privacy|= (byte)0x08;
            if(!listener.heartRatePrivacyCheckBox.isChecked())
                privacy|= (byte)0x10;

            byte[] nameBytes= MapUtils.stringToBytes(name);
            // Byte 0 request code, 1..12 tier payload, 13 privacy, 14 name length n, name from 15,
            // sex at 15+n, birthday at 16+n, country at 26+n, weight at 28+n, height at 29+n; a
            // 4-byte name gives 34 bytes.
            byte[] payload= new byte[30+nameBytes.length];
            payload[0]= MapUtils.intToBytes(12)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
            payload[13]= privacy;
            payload[14]= MapUtils.intToBytes(nameBytes.length)[0];
            System.arraycopy(nameBytes, 0, payload, 15, nameBytes.length);
            payload[15+nameBytes.length]= sex;
            // Exactly ten bytes are copied, the yyyy-MM-dd length; without a birthday those bytes
            // are zero.
            if(listener.birthdayIso != null)
                System.arraycopy(listener.birthdayIso.getBytes(Charsets.UTF8), 0, payload, 16+nameBytes.length, 10);
            else
            {
                for(int i= 0; i < 10; ++i)
                    payload[16+nameBytes.length+i]= 0;
            }
            if(countryIso.length() == 2)
                System.arraycopy(countryIso.getBytes(Charsets.UTF8), 0, payload, 26+nameBytes.length, 2);
            else
            {
                for(int i= 0; i < 2; ++i)
                    payload[26+nameBytes.length+i]= 0;
            }
            payload[28+nameBytes.length]= MapUtils.intToBytes(weight)[0];
            payload[29+nameBytes.length]= MapUtils.intToBytes(height)[0];

            // The earlier session is closed first so requestTask tracks only this update.
            listener.cancelPendingRequest();
            listener.requestTask= new TransferSession(listener.context, listener.getString(R.string.user_data_update), payload, 3, 1000, 1000, new UserDataUpdateTimeoutCallback(listener), 0, true);
        }
        else
            listener.popBackStack();
    }
}
