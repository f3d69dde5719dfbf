/*
 * Runnable that reports onConnecting with the fixed value 40 to every manager listener. The device
 * comes from the gatt captured when the task was created, not from owner.gatt.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothGatt;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyConnectionChange40 implements Runnable {
	public final GattCallback owner;
	public final BluetoothGatt gatt;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		final BluetoothGatt gatt = this.gatt;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// The constructor's gatt argument is what decides the device here, so the caller must
			// pass the connection being reported.
			callback.onConnecting(gatt.getDevice(), 40);
		}
	}

	public NotifyConnectionChange40(final GattCallback owner, final BluetoothGatt gatt) {
		super();
		this.owner = owner;
		this.gatt = gatt;
	}
}
