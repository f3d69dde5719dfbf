/*
 * Handles a tap on a found Bluetooth device in the heart-rate pairing list. It hides the searching
 * layout and shows the device as paired. It stores the device's address and name in
 * PreferenceStore and saves them, then registers the pairing activity with BluetoothSensorManager
 * and connects to the device.
 */
package app.feed;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import app.bluetooth.notify.BluetoothSensorManager;
import settings.PreferenceStore;

import com.privevex.activities.HeartRatePairing_Activity;

public final class BluetoothDeviceClickListener implements View.OnClickListener {
    public final DeviceListAdapter adapter;
    public final BluetoothDevice device;

    public BluetoothDeviceClickListener(DeviceListAdapter adapterIn, BluetoothDevice deviceIn) {
        this.adapter =  adapterIn;
        this.device = deviceIn;
    }
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DeviceListAdapter deviceAdapter = this.adapter;
        BluetoothDevice selectedDevice = this.device;
        // The adapter's listener must be the pairing activity, or this cast throws a
        // ClassCastException.
        HeartRatePairing_Activity pairingActivity = (HeartRatePairing_Activity) deviceAdapter.listener;
        // GONE, so the searching layout takes no space.
        pairingActivity.lookingForDevicesLayout.setVisibility(View.GONE);
        pairingActivity.showPairedDevice(selectedDevice);
        PreferenceStore.heartRateSensorAddress=selectedDevice.getAddress();
        PreferenceStore.heartRateSensorName=selectedDevice.getName();
        // The chosen device is saved before any connection is attempted.
        PreferenceStore.savePreferences(pairingActivity);
        BluetoothSensorManager.getInstance().register(pairingActivity, pairingActivity);
        BluetoothSensorManager.getInstance().connect(pairingActivity, selectedDevice);
    }
}
