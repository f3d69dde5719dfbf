/*
 * Runnable that calls onDisconnected on every manager listener. It names the device of owner.gatt
 * as it stands when the task runs.
 */
package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyDeviceRemoved implements Runnable {
	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			callback.onDisconnected(owner.gatt.getDevice());
		}
	}

	public NotifyDeviceRemoved(final GattCallback owner) {
		super();
		this.owner = owner;
	}
}
