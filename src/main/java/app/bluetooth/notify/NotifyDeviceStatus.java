package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyDeviceStatus implements Runnable {
	public final GattCallbackHolder owner;

	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onDeviceStateChanged(owner.gatt.getDevice());
		}
	}

	public NotifyDeviceStatus(final GattCallbackHolder owner) {
		super();
		this.owner = owner;
	}
}
