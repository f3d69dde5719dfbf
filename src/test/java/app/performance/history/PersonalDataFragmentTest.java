/*
 * Tests the personal data form against a FakeServer. Opening the form sends a profile request
 * whose reply fills the fields. Save sends the key, a privacy byte, the name, sex, birth date and
 * country, then weight and height as one offset byte each. The tests check a full round trip
 * ending in the ok toast and a return to the personal menu, the clamping and dropping of
 * out-of-range values, and the timeout toast when no profile arrives.
 */
package app.performance.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.HistoryFixtures.KEY;
import static testsupport.HistoryFixtures.reply;
import static testsupport.HistoryFixtures.tap;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import app.mainmenu.PersonalMenuFragment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.HistoryFixtures;
import testsupport.HistoryFixtures.Packet;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataFragmentTest {

    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;

    public PersonalDataFragmentTest() throws Exception {
    }

    @Before
    public void signIn() throws Exception {
        HistoryFixtures.reset();
        HistoryFixtures.signIn();
        menu = HistoryFixtures.startMenu(server).get();
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    /** Opens the form and answers with a profile: privacy bit 2 (sex not shared), weight 70, height 175. */
    private PersonalDataFragment openWithProfile(char sex) throws Exception {
        PersonalDataFragment form = (PersonalDataFragment) tap(menu, R.id.personal_TextView, R.id.personalData_Button);
        byte[] request = server.expect(11);
        assertArrayEquals(KEY, Arrays.copyOfRange(request, 1, 13));
        // Weight and height travel as one byte each, offset by 39 and 59, so 70 is sent as 31 and
        // 175 as 116. The ASCII block is the date followed by a two-letter country code that the
        // spinner shows as Germany.
        reply(server, new Packet(10).u8(2).str("Ann").u8(sex).bytes("1990-05-20DE".getBytes(StandardCharsets.US_ASCII))
                .u8(70 - 39).u8(175 - 59).ints());
        return form;
    }

    private byte[] save(PersonalDataFragment form) throws Exception {
        form.getView().findViewById(R.id.save_Button).performClick();
        return server.expect(12);
    }

    @Test
    public void profileFillsTheFormAndSavingSendsItBack() throws Exception {
        PersonalDataFragment form = openWithProfile('F');
        assertEquals("Ann", form.nameEditText.getText().toString());
        assertEquals("ann@example.org", form.emailEditText.getText().toString());
        assertTrue(form.femaleRadioButton.isChecked());
        assertFalse(form.sexPrivacyCheckBox.isChecked());
        assertTrue(form.namePrivacyCheckBox.isChecked());
        assertEquals("Germany", form.countrySpinner.getSelectedItem());
        assertEquals("70", form.weightEditText.getText().toString());
        assertEquals("175", form.heightEditText.getText().toString());

        form.weightEditText.setText("72");
        byte[] request = save(form);
        // The request is 33 bytes: KEY at 1 to 12, privacy at 13, name length at 14 and the 3 name
        // bytes at 15 to 17. The 13 ASCII bytes of sex, date and country follow at 18 to 30, then
        // weight at 31 and height at 32.
        assertEquals(33, request.length);
        assertArrayEquals(KEY, Arrays.copyOfRange(request, 1, 13));
        assertEquals(2, request[13]);
        assertEquals("Ann", new String(request, 15, request[14], StandardCharsets.UTF_8));
        assertEquals("F1990-05-20DE", new String(request, 18, 13, StandardCharsets.US_ASCII));
        assertEquals(72 - 39, request[31]);
        assertEquals(175 - 59, request[32]);

        reply(server, 11);
        assertEquals(menu.getString(R.string.user_data_update_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(HistoryFixtures.top(menu) instanceof PersonalMenuFragment);
    }

    @Test
    public void savingClampsWeightDropsOneDigitHeightAndUnchecksSexOnSecondTap() throws Exception {
        PersonalDataFragment form = openWithProfile('M');
        // a tap on the checked button clears the choice
        form.maleRadioButton.performClick();
        assertFalse(form.maleRadioButton.isChecked());
        form.weightEditText.setText("300123456789"); // the field takes three digits
        assertEquals("300", form.weightEditText.getText().toString());
        form.heightEditText.setText("5");
        form.heartRatePrivacyCheckBox.setChecked(false);
        byte[] request = save(form);
        // 18 = 2 | 16: the profile's bit 2 stays, and clearing the heart-rate box adds bit 16.
        assertEquals(2 | 16, request[13]);
        // With no sex chosen, the sex byte is 0.
        assertEquals(0, request[18]);
        // Weight 300 goes out as 294, whose offset value 255 is the largest a byte holds, hence
        // the & 0xFF to read it unsigned. The one-digit height goes out as 0.
        assertEquals(294 - 39, request[31] & 0xFF);
        assertEquals(0, request[32]);
    }

    @Test
    public void unansweredProfileRequestEndsInATimeoutToast() throws Exception {
        tap(menu, R.id.personal_TextView, R.id.personalData_Button);
        server.expect(11);
        // No reply is given, so advancing the looper 3 seconds lets the profile request time out.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(menu.getString(R.string.user_data_retrieve_timeout), ShadowToast.getTextOfLatestToast());
    }
}
