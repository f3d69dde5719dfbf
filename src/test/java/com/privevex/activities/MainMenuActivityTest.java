/*
 * Robolectric test that the main menu's version check, sent to a FakeServer on launch, opens the
 * update dialog when the server reports a newer version, and that the dialog's positive button
 * opens the app's store page.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    private final FakeServer server = new FakeServer();

    /**
     * Declares throws Exception because the FakeServer field initializer can throw a checked
     * exception.
     */
    public MainMenuActivityTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        // The version request is a single byte, its id 0, and no dialog exists before the reply
        // arrives.
        assertEquals(1, server.expect(0).length);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog"));
        // latest version 12.3, supported 12.1, no events, server time
        server.reply(0, 123, 121, 0, 0, 0, 0, 0x60);
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog"));
        MenuFixtures.press(menu, "GenericBinaryDialog", DialogInterface.BUTTON_POSITIVE);
        // The started activity's data is the store entry for the app's own package.
        assertEquals("market://details?id=com.privevex", shadowOf(menu).getNextStartedActivity().getDataString());
    }
}
