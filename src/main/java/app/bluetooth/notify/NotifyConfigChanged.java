/*
 * Runnable that reports the manager's heartRate field to each registered callback through
 * onHeartRateChanged.
 */
package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyConfigChanged implements Runnable {
	public final GattCallback owner;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// The field is read when run executes, not when the task is built, so any newer value
			// stored before then is what listeners get.
			callback.onHeartRateChanged(owner.manager.heartRate);
		}
	}

	public NotifyConfigChanged(final GattCallback owner) {
		super();
		this.owner = owner;
	}
}
