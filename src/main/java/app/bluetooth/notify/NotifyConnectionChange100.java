/*
 * Runnable that reports onConnecting with the fixed value 100 to each listener. It takes the
 * device from owner.gatt at the moment run executes, so it follows whatever gatt the owner holds
 * then.
 */
package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyConnectionChange100 implements Runnable {
	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			callback.onConnecting(owner.gatt.getDevice(), 100);
		}
	}

	public NotifyConnectionChange100(final GattCallback owner) {
		super();
		this.owner = owner;
	}
}
