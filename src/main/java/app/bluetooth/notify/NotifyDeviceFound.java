/*
 * Runnable that hands one device found by the discovery receiver to each callback on that
 * receiver's manager, through onDeviceFound.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.notify.BluetoothSensorManager.DiscoveryReceiver;
import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;

public final class NotifyDeviceFound implements Runnable {
	public final DiscoveryReceiver owner;
	public final BluetoothDevice device;

	@Override
	public final void run() {
		final DiscoveryReceiver owner = this.owner;
		final BluetoothDevice device = this.device;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// The device is fixed at construction, so each found device needs its own task; each
			// listener gets the same instance.
			callback.onDeviceFound(device);
		}
	}

	public NotifyDeviceFound(final DiscoveryReceiver owner, final BluetoothDevice device) {
		super();
		this.owner = owner;
		this.device = device;
	}
}
