/*
 * Drives the contact form end to end against a fake socket server: a signed-in user opens it from
 * the main menu, and each test sets the reason spinner and text, taps save, and inspects the raw
 * request bytes or the latest toast. The request checked here is code 81, then the 12 payload
 * bytes, one reason byte and the UTF-8 text. A reply of 76 closes the form, while silence leads to
 * one retry and a failure toast. Validation runs before any request, so refused input leaves
 * sendTask null.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    /**
     * Twelve distinct bytes, so the test can find the payload at offsets 1 to 12 of each request.
     */
    private static final byte[] USER = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private final FakeServer server = new FakeServer();

    public ContactUsActivityTest() throws Exception {
    }

    @After
    public void reset() {
        // TierState is a singleton that outlives this test instance, so it is reset here along
        // with closing the server, which keeps one test's sign-in state out of the next.
        server.close();
        TierState.getInstance().reset(true);
    }

    /** A signed-in user on the main menu taps "Contact us". */
    private ContactUs_Activity openContact() throws Exception {
        // The payload is set before the menu is built, and the form later copies these bytes into
        // offsets 1 to 12 of its request.
        TierStateManager.getInstance().setPayload(USER);
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        // The menu sends a code-0 request when it starts. It is consumed and answered here so that
        // later expect calls see only the form's traffic.
        server.expect(0);
        server.reply(0, 121, 121, 0, 0, 0, 0, 0x60);
        menu.findViewById(R.id.contact_TextView).performClick();
        // The click only records the started intent. The form activity is then built from that
        // intent, so any extras the menu adds reach it.
        Intent next = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(ContactUs_Activity.class, next).setup().get();
    }

    private static void send(ContactUs_Activity contact, int reason, String text) {
        ((Spinner) contact.findViewById(R.id.reason_Spinner)).setSelection(reason);
        ((EditText) contact.findViewById(R.id.description_EditText)).setText(text);
        contact.findViewById(R.id.save_Button).performClick();
        // Idling runs the work posted by the save click, so any validation toast or request exists
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMessageWithAReasonIsSentAndTheAnswerClosesTheForm() throws Exception {
        ContactUs_Activity contact = openContact();
        String text = "Não consigo ver o mapa";
        send(contact, 2, text);

        byte[] request = server.expect(81);
        assertEquals(81, request[0]);
        assertArrayEquals(USER, Arrays.copyOfRange(request, 1, 13));
        assertEquals(2, request[13]);
        assertEquals(text, new String(request, 14, request.length - 14, StandardCharsets.UTF_8));

        server.reply(76);
        assertEquals(contact.getString(R.string.contact_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void theFormRefusesShortLongAndLinkedTextAndAsksWhenNoReason() throws Exception {
        ContactUs_Activity contact = openContact();
        // Four characters are refused as too short, while the five-character "hello" below goes
        // through.
        send(contact, 1, "abcd");
        assertEquals(contact.getString(R.string.contact_too_short), ShadowToast.getTextOfLatestToast());
        send(contact, 1, "please see www.example.org");
        assertEquals(contact.getString(R.string.contact_url), ShadowToast.getTextOfLatestToast());
        send(contact, 1, "it is at example.org/page now");
        assertEquals(contact.getString(R.string.contact_url), ShadowToast.getTextOfLatestToast());
        char[] tooLong = new char[1025];
        Arrays.fill(tooLong, 'a');
        // 1025 characters are refused, and the null sendTask shows that no request was started.
        send(contact, 1, new String(tooLong));
        assertNull(contact.sendTask);

        // no reason chosen: asked first, then sent with reason 0
        send(contact, 0, "hello");
        assertNull(contact.sendTask);
        DialogFragment ask = (DialogFragment) contact.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        byte[] request = server.expect(81);
        assertEquals(0, request[13]);
        assertEquals("hello", new String(request, 14, request.length - 14, StandardCharsets.UTF_8));
    }

    @Test
    public void noAnswerAfterTheRetryShowsTheFailureAndKeepsTheForm() throws Exception {
        ContactUs_Activity contact = openContact();
        send(contact, 5, "Where are my races?");
        server.expect(81);
        server.expect(81); // the retry, 2 s later
        // After 1 s of the 2 s retry delay the progress dialog is still up. Two more seconds, 3 s
        // in all, pass the retry and end the wait.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(contact.sendTask.dialog);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(contact.getString(R.string.contact_cant_send), ShadowToast.getTextOfLatestToast());
        // A failed send leaves the form open, and only the cancel button finishes it.
        assertFalse(contact.isFinishing());
        contact.findViewById(R.id.cancel_Button).performClick();
        assertTrue(contact.isFinishing());
    }
}
