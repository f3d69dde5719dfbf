/*
 * Runnable that calls onConnected on every manager listener. It names the device of the gatt
 * passed to its constructor rather than owner.gatt, so it reports the connection it was created
 * for.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothGatt;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyGattDevice implements Runnable {

	public final BluetoothGatt gatt;

	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		final BluetoothGatt gatt1 = this.gatt;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// Each listener receives the same device, in the order of the manager's listeners
			// collection.
			callback.onConnected(gatt1.getDevice());
		}
	}

	public NotifyGattDevice(final GattCallback owner, final BluetoothGatt gatt) {
		super();
		this.owner = owner;
		this.gatt = gatt;
	}
}
