/*
 * Runnable that calls onConnected on each listener of the owner's manager. The device comes from
 * owner.gatt, read when run executes.
 */
package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyDeviceReady implements Runnable {
	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			callback.onConnected(owner.gatt.getDevice());
		}
	}

	public NotifyDeviceReady(final GattCallback holder) {
		super();
		this.owner = holder;
	}
}
