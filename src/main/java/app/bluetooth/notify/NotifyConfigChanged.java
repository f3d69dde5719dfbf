package app.bluetooth.notify;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyConfigChanged implements Runnable {
	public final GattCallbackHolder owner;

	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onConfigChanged(owner.manager.config);
		}
	}

	public NotifyConfigChanged(final GattCallbackHolder owner) {
		super();
		this.owner = owner;
	}
}
