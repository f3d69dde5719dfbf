/*
 * Tests the heart-rate zone screen, opened from Tools, under Robolectric with Bluetooth LE
 * switched on. open() stores a paired strap in PreferenceStore before the menu starts. Zones
 * follow the maximum rate 208 - 0.7 × age. When signed in, the age comes from the profile reply;
 * otherwise it is 30. Beats then arrive as GATT notifications on the strap's measurement
 * characteristic and are shown as text. Without a stored address, the screen offers pairing
 * instead.
 */
package app.ui.heartzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.HistoryFixtures.reply;
import static testsupport.HistoryFixtures.tap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.PackageManager;

import com.privevex.R;
import com.privevex.activities.HeartRatePairing_Activity;
import com.privevex.activities.MainMenu_Activity;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import settings.PreferenceStore;
import testsupport.FakeServer;
import testsupport.HistoryFixtures;
import testsupport.HistoryFixtures.Packet;

@RunWith(RobolectricTestRunner.class)
public class HeartRateFragmentTest {

    /**
     * getRemoteDevice accepts only this form of address: six colon-separated pairs of upper-case
     * hex digits.
     */
    private static final String STRAP = "00:11:22:33:44:55";

    private final FakeServer server = new FakeServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private MainMenu_Activity menu;

    public HeartRateFragmentTest() throws Exception {
    }

    @Before
    public void bluetoothLowEnergy() {
        HistoryFixtures.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Runs before each test: declares LE support and enables the default adapter, so the
        // screen can open a GATT connection to the strap.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    private HeartRateFragment open(String pairedAddress) throws Exception {
        PreferenceStore.heartRateSensorAddress = pairedAddress;
        PreferenceStore.heartRateSensorName = "Strap";
        // Saved before startMenu, so the stored strap is in place when the menu starts.
        PreferenceStore.savePreferences(app);
        menu = HistoryFixtures.startMenu(server).get();
        return (HeartRateFragment) tap(menu, R.id.tools_TextView, R.id.heartRate_Button);
    }

    @Test
    public void zonesFollowTheUsersAgeAndThePairedStrapDrawsTheBeat() throws Exception {
        HistoryFixtures.signIn();
        HeartRateFragment zones = open(STRAP);
        server.expect(11);
        // Born 40 years and 6 months ago, the age counts as 40 whole years. With 41, the maximum
        // would be 208 - 28.7 = 179.3, not the 180 asserted below.
        String born = LocalDate.now().minusYears(40).minusMonths(6).toString();
        // Reply 10 carries the profile, with the birth date as ASCII text followed by DE.
        reply(server, new Packet(10).u8(0).str("Ann").u8('F').bytes((born + "DE").getBytes(StandardCharsets.US_ASCII)).u8(31).u8(116).ints());
        // 40 years: maximum 208 - 0.7 * 40 = 180 beats, zones from half of it up
        assertEquals(90f, zones.lowEffortEntries.get(0).getY(), 0.01);
        // 162 is 90% of the 180 maximum.
        assertEquals(162f, zones.hardcoreEntries.get(1).getY(), 0.01);
        assertEquals(180f, zones.maxEntries.get(0).getY(), 0.01);
        // Before the link is up, the toast says the screen is connecting to the stored strap name.
        assertEquals(menu.getString(R.string.heart_rate_sensor_connect, "Strap"), ShadowToast.getTextOfLatestToast());

        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRAP);
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic measurement = HistoryFixtures.heartRateService(gatt);
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling delivers the connection callback, after which the toast says connected.
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.heart_rate_sensor_connected, "Strap"), ShadowToast.getTextOfLatestToast());

        // flags bit 0 clear: 8-bit value; set: 16-bit little-endian value
        HistoryFixtures.notify(gatt, measurement, 0, 72);
        assertEquals("72", zones.bpmText.getText().toString());
        // 0x2C, 0x01 read little-endian is 0x012C, which is 300.
        HistoryFixtures.notify(gatt, measurement, 1, 0x2C, 0x01);
        assertEquals("300", zones.bpmText.getText().toString());
        // After these two beats, heartRateExtremes holds 72 and 300 at indexes 0 and 1.
        assertEquals(72f, zones.heartRateExtremes.get(0).getY(), 0);
        assertEquals(300f, zones.heartRateExtremes.get(1).getY(), 0);
    }

    @Test
    public void signedOutZonesUseAge30AndWithoutAStrapPairingIsOffered() throws Exception {
        // Without signIn, no profile arrives, so age 30 is used.
        HeartRateFragment zones = open(STRAP);
        ShadowLooper.idleMainLooper();
        // 208 - 0.7 * 30 = 187
        assertEquals(187f, zones.maxEntries.get(0).getY(), 0.01);

        menu.onBackPressed();
        ShadowLooper.idleMainLooper();
        // An empty address counts as having no paired strap.
        PreferenceStore.heartRateSensorAddress = "";
        PreferenceStore.savePreferences(app);
        tap(menu, R.id.heartRate_Button);
        HistoryFixtures.press(menu, "GenericBinaryDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(HeartRatePairing_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Confirming starts the pairing activity, while the zone screen stays on top of the menu.
        assertTrue(HistoryFixtures.top(menu) instanceof HeartRateFragment);
    }
}
