package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyConnectionChange70 implements Runnable {
	public final GattCallbackHolder owner;

	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onConnectionStateChanged(owner.gatt.getDevice(), 70);
		}
	}

	public NotifyConnectionChange70(final GattCallbackHolder owner) {
		super();
		this.owner = owner;
	}
}
