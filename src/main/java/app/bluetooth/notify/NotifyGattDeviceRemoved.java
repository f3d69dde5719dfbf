/*
 * Runnable that calls onDisconnected on each manager listener. It names the device of the gatt
 * captured at construction instead of the owner's current gatt.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothGatt;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyGattDeviceRemoved implements Runnable {
	public final GattCallback owner;
	public final BluetoothGatt gatt;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		final BluetoothGatt gatt = this.gatt;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// Because the gatt was captured, this still reports the intended device even if the
			// owner has since switched to another connection.
			callback.onDisconnected(gatt.getDevice());
		}

	}

	public NotifyGattDeviceRemoved(final GattCallback owner, final BluetoothGatt gatt) {
		super();
		this.owner = owner;
		this.gatt = gatt;
	}
}
