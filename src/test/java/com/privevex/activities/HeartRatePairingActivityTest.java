/*
 * Robolectric tests of the heart-rate pairing screen, with Bluetooth LE support, an enabled
 * adapter and fine location granted by the setup before each test. Scanned devices are faked by
 * broadcasting ACTION_FOUND intents through the found helper. The tests then press the list's pair
 * button and the remove button and read the stored sensor back through PreferenceStore. The second
 * test turns the adapter off and then denies location, checking that each refusal ends the screen.
 * HistoryFixtures is reset before and after every test so that static state does not carry from
 * one test to the next.
 */
package com.privevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import settings.PreferenceStore;
import testsupport.HistoryFixtures;

@RunWith(RobolectricTestRunner.class)
public class HeartRatePairingActivityTest {

    /**
     * Address of the strap that the first test reports twice and then pairs; the stored sensor
     * address is compared against it.
     */
    private static final String STRAP = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter is shared by the setup, the helper and the tests, so the enabled flag
     * set on its shadow is what the activity sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothLowEnergy() {
        HistoryFixtures.reset();
        // Feature, adapter and permission are all switched on so the activity can start scanning;
        // a test that wants a refusal undoes one of them after this has run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void forget() {
        HistoryFixtures.reset();
    }

    /** A device the scan reports, of the given Bluetooth device class. */
    private BluetoothDevice found(String address, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Strap");
        // BluetoothClass has no public constructor, so reflection builds one from the raw class
        // value; that class is what separates the strap from the phone reported later.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The broadcast is delivered on the main looper, so idling it runs the activity's receiver
        // before the caller counts the list.
        ShadowLooper.idleMainLooper();
        return device;
    }

    @Test
    public void aFoundStrapIsPairedSavedAndConnectedAndCanBeRemoved() throws Exception {
        HeartRatePairing_Activity pairing = Robolectric.buildActivity(HeartRatePairing_Activity.class).setup().get();
        assertEquals(View.VISIBLE, pairing.lookingForDevicesLayout.getVisibility());
        assertEquals(View.GONE, pairing.pairedDeviceLayout.getVisibility());
        BluetoothDevice strap = found(STRAP, BluetoothClass.Device.HEALTH_PULSE_RATE);
        // The same address is reported a second time, so the single row counted below also shows
        // that duplicates are not added.
        found(STRAP, BluetoothClass.Device.HEALTH_PULSE_RATE);
        found("66:77:88:99:AA:BB", BluetoothClass.Device.PHONE_SMART);
        // listed once, phones left out
        assertEquals(1, pairing.devicesAdapter.getItemCount());

        RecyclerView list = pairing.findViewById(R.id.devices_RecyclerView);
        HistoryFixtures.row(list, 0).findViewById(R.id.pairDevice_Button).performClick();
        assertEquals("Strap", pairing.deviceNameTextView.getText().toString());
        assertEquals(pairing.getString(R.string.heart_rate_sensor_connect, "Strap"), ShadowToast.getTextOfLatestToast());
        // Clearing the static field first makes the next assertion prove that the address was read
        // back from stored preferences and not left over in memory.
        PreferenceStore.heartRateSensorAddress = "";
        PreferenceStore.loadPreferences(pairing);
        assertEquals(STRAP, PreferenceStore.heartRateSensorAddress);
        assertEquals("Strap", PreferenceStore.heartRateSensorName);

        // the link then comes up as on the heart-rate screen
        assertEquals(1, shadowOf(strap).getBluetoothGatts().size());

        // Removing the device hides the paired layout and stores an empty address in place of the
        // strap's.
        pairing.findViewById(R.id.removeDevice_Button).performClick();
        assertEquals(View.GONE, pairing.pairedDeviceLayout.getVisibility());
        PreferenceStore.loadPreferences(pairing);
        assertEquals("", PreferenceStore.heartRateSensorAddress);
    }

    @Test
    public void bluetoothOffOrLocationRefusedEndsThePairingScreen() {
        shadowOf(adapter).setEnabled(false);
        HeartRatePairing_Activity pairing = Robolectric.buildActivity(HeartRatePairing_Activity.class).setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(pairing).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Answering the enable request with RESULT_CANCELED stands for the user refusing to turn
        // Bluetooth on.
        shadowOf(pairing).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pairing.isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pairing = Robolectric.buildActivity(HeartRatePairing_Activity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(pairing).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is passed back as the activity would receive it, which brings up the dialog
        // tagged GenericBinaryDialog; its negative button then ends the screen.
        pairing.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        HistoryFixtures.press(pairing, "GenericBinaryDialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pairing.isFinishing());
    }
}
