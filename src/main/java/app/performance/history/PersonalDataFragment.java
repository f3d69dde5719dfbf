/*
 * Shows and edits the signed-in user's profile: onUpdate requests the stored record through a
 * TransferSession, onMessageReceived parses the reply into the form, and SaveClickListener builds
 * and sends the update. Helper listeners share state through the public fields, such as the sex
 * flags, the birthday strings and requestTask, which cancelPendingRequest closes before each new
 * session. UdpClient messages reach the fragment only between onResume and onPause, and both
 * onResume and onUpdate pop the back stack when TierStateManager has no tier data.
 */
package app.performance.history;

import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.codec.MapUtils;
import app.dialog.ConfirmDialog2;
import app.dialog.DatePickerFragment;
import app.map.BaseFragment;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;

import com.privevex.R;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PersonalDataFragment extends BaseFragment implements MessageListener
{
    public EditText nameEditText, emailEditText, birthdayEditText, weightEditText, heightEditText;
    public RadioGroup sexRadioGroup;
    public RadioButton maleRadioButton, femaleRadioButton;
    public Spinner countrySpinner;
    public CheckBox namePrivacyCheckBox, sexPrivacyCheckBox, birthdayPrivacyCheckBox, countryPrivacyCheckBox, heartRatePrivacyCheckBox;
    public TransferSession requestTask;
    public ConfirmDialog2 infoDialog;
    public DatePickerFragment dateDialog;
    public String[] countryNames;
    /**
     * These flags mirror the radio group so a second click on the selected button can clear it;
     * onMessageReceived sets them whenever it checks a button in code.
     */
    public boolean maleChecked= false;
    public boolean femaleChecked= false;
    /**
     * birthdayIso holds the yyyy-MM-dd string that SaveClickListener sends; birthdayText holds the
     * string last received or picked and seeds the date picker.
     */
    public String birthdayIso= null;
    public String birthdayText= null;
    /**
     * When true, onUpdate sends no request and fills the name from SignInManager, and a fully
     * parsed reply opens the info dialog.
     */
    public boolean showInfoDialog= false;

    /**
     * Does nothing when no session is running; callers run it before assigning a new requestTask
     * so at most one session is live.
     */
    public final void cancelPendingRequest()
    {
        if(requestTask != null)
        {
            requestTask.close();
            requestTask= null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView= inflater.inflate(R.layout.fragment_main_menu_personal_personal_data, container, false);

        rootView.findViewById(R.id.cancel_Button).setOnClickListener(new ClickThrottle(new CancelClickListener(this)));
        rootView.findViewById(R.id.save_Button).setOnClickListener(new ClickThrottle(new SaveClickListener(this)));

        emailEditText= (EditText)rootView.findViewById(R.id.email_EditText);
        // A null key listener keeps the keyboard from editing the email field while it still shows
        // the text set in onUpdate.
        emailEditText.setKeyListener(null);
        nameEditText= (EditText)rootView.findViewById(R.id.name_EditText);
        nameEditText.setFilters(new InputFilter[]{AlphanumericInputFilter.INSTANCE});

        namePrivacyCheckBox= (CheckBox)rootView.findViewById(R.id.namePrivacy_Checkbox);

        sexRadioGroup= (RadioGroup)rootView.findViewById(R.id.sex_RadioGroup);
        maleRadioButton= (RadioButton)rootView.findViewById(R.id.male_RadioButton);
        femaleRadioButton= (RadioButton)rootView.findViewById(R.id.female_RadioButton);
        maleRadioButton.setOnClickListener(new ClickThrottle(new MaleRadioClickListener(this), 0));
        femaleRadioButton.setOnClickListener(new ClickThrottle(new FemaleRadioClickListener(this), 0));
        
        sexPrivacyCheckBox= (CheckBox)rootView.findViewById(R.id.sexPrivacy_Checkbox);

        birthdayEditText= (EditText)rootView.findViewById(R.id.birthday_EditText);
        birthdayEditText.setOnClickListener(new ClickThrottle(new BirthdayPickerClickListener(this)));

        birthdayPrivacyCheckBox= (CheckBox)rootView.findViewById(R.id.birthdayPrivacy_Checkbox);

        weightEditText= (EditText)rootView.findViewById(R.id.weight_EditText);

        heightEditText= (EditText)rootView.findViewById(R.id.height_EditText);
        
        countrySpinner= (Spinner)rootView.findViewById(R.id.country_Spinner);
        // Builds the country list from every available locale: names are trimmed, empty names are
        // dropped and a name shared by several locales is kept once.
        Locale[] locales= Locale.getAvailableLocales();
        List<String> stringList= new ArrayList<>();
        String defaultCountry= "";
        for(Locale locale : locales)
        {
            String displayCountry= locale.getDisplayCountry().trim();
            if(!displayCountry.isEmpty() && !stringList.contains(displayCountry))
            {
                stringList.add(displayCountry);
                // The default is the display name of the locale whose country code is "PT"; it
                // stays empty when no such locale exists, and then the loop below sets no
                // selection.
                if(locale.getCountry().equals("PT"))
                    defaultCountry= displayCountry;
            }
        }
        countryNames= new String[stringList.size()];
        final Collator localCollator= Collator.getInstance();
        // PRIMARY strength ignores case and accents while sorting, so an accented initial sorts
        // with its base letter.
        localCollator.setStrength(Collator.PRIMARY);
        Collections.sort(stringList, (s1, s2) -> localCollator.compare(s1, s2));
        for(int i= 0; i < stringList.size(); ++i)
            countryNames[i]= stringList.get(i);
        ArrayAdapter<String> arrayAdapter=
                new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(arrayAdapter);
        // The default is found by name after sorting, because its index is only known once the
        // list is ordered.
        for(int i= 0; i < stringList.size(); ++i)
        {
            String countryName= countryNames[i];
            if(countryName.equals(defaultCountry))
            {
                countrySpinner.setSelection(i);
                break;
            }
        }

        countryPrivacyCheckBox= (CheckBox)rootView.findViewById(R.id.countryPrivacy_Checkbox);

        heartRatePrivacyCheckBox= (CheckBox)rootView.findViewById(R.id.heartRatePrivacy_Checkbox);

        return rootView;
    }

    @Override
    public void onUpdate()
    {
        emailEditText.setText(SignInManager.getInstance().email);
        if(showInfoDialog)
        {
            nameEditText.setText(SignInManager.getInstance().displayName);
        }
        else
        {
            if (TierStateManager.getInstance().hasTierData())
            {
                // The request is 13 bytes: the first byte of MapUtils.intToBytes(11) followed by
                // the 12 bytes of the tier payload.
                byte[] payload = new byte[13];
                payload[0] = MapUtils.intToBytes(11)[0];
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                cancelPendingRequest();
                requestTask = new TransferSession(context, getString(R.string.user_data_retrieve), payload, 3, 500, 500, new UserDataRetrieveTimeoutCallback(this), 0, true);
            } else
                this.popBackStack();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        UdpClient.getInstance().unregister(this);
        // Once unregistered the fragment gets no more replies, so the session and both dialogs are
        // released with it.
        cancelPendingRequest();
        if(dateDialog != null)
        {
            dateDialog.dismiss();
            dateDialog= null;
        }
        if(infoDialog != null)
        {
            infoDialog.dismiss();
            infoDialog= null;
        }
    }

    @Override
    public void onMessageReceived(Message msg)
    {
        // Messages are ignored while paused so no view, dialog or toast is touched then.
        if(paused)
            return;
        
        switch(msg.what)
        {
            case 10:
            {
                // The session is stopped but the reference is kept, since dismissDialog is called
                // on it once the whole record has been parsed.
                if(requestTask != null)
                    requestTask.cancel();
                byte[] rawData = msg.getData().getByteArray("rawData");
                // arg1 is taken as the count of valid bytes and each field is read only when arg1
                // covers it, so a short reply fills only the leading fields. Layout: byte 0
                // privacy, byte 1 name length n, name from 2, sex at 2+n, ten birthday bytes at
                // 3+n, two country bytes at 13+n, weight at 15+n, height at 16+n; with n = 4 the
                // full record needs arg1 >= 21.
                if (msg.arg1 >= 1)
                {
                    // A clear bit checks the box, matching SaveClickListener, which sets the bit
                    // for an unchecked box; for 0x05 the name and birthday boxes end unchecked and
                    // the other three checked.
                    namePrivacyCheckBox.setChecked((rawData[0] & 0x01)==0);
                    sexPrivacyCheckBox.setChecked((rawData[0] & 0x02)==0);
                    birthdayPrivacyCheckBox.setChecked((rawData[0] & 0x04)==0);
                    countryPrivacyCheckBox.setChecked((rawData[0] & 0x08)==0);
                    heartRatePrivacyCheckBox.setChecked((rawData[0] & 0x10)==0);
                    if (msg.arg1 >= 2)
                    {
                        int nameLength= rawData[1];
                        if (msg.arg1 >= 2+nameLength)
                        {
                            nameEditText.setText(MapUtils.readString(rawData, 2, nameLength));
                            if (msg.arg1 >= 3+nameLength)
                            {
                                if (rawData[2 + nameLength] == 'M')
                                {
                                    // The group is cleared before the flags are set and a button
                                    // is checked, so flags and view agree for 'M', for 'F' and for
                                    // any other byte.
                                    sexRadioGroup.clearCheck();
                                    maleChecked = true;
                                    femaleChecked = false;
                                    maleRadioButton.setChecked(true);
                                }
                                else if(rawData[2 + nameLength] == 'F')
                                {
                                    sexRadioGroup.clearCheck();
                                    maleChecked = false;
                                    femaleChecked = true;
                                    femaleRadioButton.setChecked(true);
                                }
                                else
                                {
                                    sexRadioGroup.clearCheck();
                                    maleChecked = false;
                                    femaleChecked = false;
                                }
                                if (msg.arg1 >= 13+nameLength)
                                {
                                    // birthdayText keeps the raw ten characters even when parsing
                                    // fails.
                                    birthdayText= MapUtils.readString(rawData, 3+nameLength, 10);
                                    SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd");
                                    Date date= null;
                                    try
                                    {
                                        // The parse uses the default locale; a failure is reported
                                        // to Crashlytics and the field is cleared.
                                        date = simpleDateFormat.parse(birthdayText);
                                    }
                                    catch(ParseException ex)
                                    {
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    
                                    if(date != null)
                                    {
                                        // Reformatting stores the yyyy-MM-dd form for sending,
                                        // while the field shows the locale's LONG date style.
                                        birthdayIso= simpleDateFormat.format(date);
                                        birthdayEditText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
                                    }
                                    else
                                        birthdayEditText.setText("");
                                    
                                    if (msg.arg1 >= 15+nameLength)
                                    {
                                        // The two-letter code is turned into a display name and
                                        // matched against countryNames; without a match the
                                        // spinner keeps its selection.
                                        Locale locale= new Locale("", MapUtils.readString(rawData, 13 + nameLength, 2));
                                        String displayCountry= locale.getDisplayCountry();
                                        for(int i= 0; i < countryNames.length; ++i)
                                        {
                                            String countryName= countryNames[i];
                                            if(countryName.equals(displayCountry))
                                            {
                                                countrySpinner.setSelection(i);
                                                break;
                                            }
                                        }
                                        
                                        if(msg.arg1 >= 16+nameLength)
                                        {
                                            // rawData.length is checked as well as arg1, so a byte
                                            // beyond the array reads as 0; stored byte 36 becomes
                                            // 75, and 0 means unset, clearing the field and
                                            // TierState balance.
                                            int weight= (rawData.length < 16+nameLength ? 0 : ((int)rawData[15+nameLength] & 0xFF));
                                            if(weight > 0)
                                            {
                                                weight+= 39;
                                                weightEditText.setText(String.format("%d", weight));
                                                TierState.getInstance().balance= weight;
                                            }
                                            else
                                            {
                                                weightEditText.setText("");
                                                TierState.getInstance().balance= 0;
                                            }
                                            
                                            if(msg.arg1 >= 17+nameLength)
                                            {
                                                // Offset 59 undoes SaveClickListener's shift: byte
                                                // 116 becomes 175, and 0 leaves the field empty.
                                                int height = (rawData.length < 17 + nameLength ? 0 : ((int) rawData[16 + nameLength] & 0xFF));
                                                if (height > 0)
                                                {
                                                    height += 59;
                                                    heightEditText.setText(String.format("%d", height));
                                                }
                                                else
                                                    heightEditText.setText("");
                                                
                                                if(showInfoDialog)
                                                {
                                                    // Any previous info dialog is dismissed first so
                                                    // infoDialog tracks only one.
                                                    if(infoDialog != null)
                                                    {
                                                        infoDialog.dismiss();
                                                        infoDialog= null;
                                                    }
                                                    infoDialog= new ConfirmDialog2(getString(R.string.user_data_info_title), getString(R.string.user_data_info_text), getString(R.string.user_data_info_button), null);
                                                    infoDialog.show(((androidx.appcompat.app.AppCompatActivity)context).getSupportFragmentManager(), "GenericOkDialog");
                                                }
                                                // dismissDialog runs only once height has been read,
                                                // not for a shorter reply.
                                                if(requestTask != null)
                                                    requestTask.dismissDialog();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 11:
                // Closes the session, confirms the save with a long toast and leaves the screen;
                // as the last case it needs no break.
                if(requestTask != null)
                    requestTask.close();
                Toast.makeText(this.context, getString(R.string.user_data_update_ok), Toast.LENGTH_LONG).show();
                this.popBackStack();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration happens only with tier data; otherwise the screen is left at once, and
        // onPause unregisters either way.
        if(TierStateManager.getInstance().hasTierData())
            UdpClient.getInstance().register(this);
        else
            this.popBackStack();
    }
}
