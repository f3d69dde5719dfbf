/*
 * Runnable that reports onConnecting with the fixed value 90 to each manager listener. It uses the
 * device of owner.gatt as it stands when run executes.
 */
package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyConnectionChange90 implements Runnable {
	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			callback.onConnecting(owner.gatt.getDevice(), 90);
		}
	}

	public NotifyConnectionChange90(final GattCallback owner) {
		super();
		this.owner = owner;
	}
}
