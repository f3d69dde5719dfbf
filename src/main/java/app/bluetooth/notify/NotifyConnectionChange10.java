package app.bluetooth.notify;

import android.bluetooth.BluetoothGatt;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyConnectionChange10 implements Runnable {
	public final GattCallbackHolder owner;
	public final BluetoothGatt gatt;

	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		final BluetoothGatt gatt = this.gatt;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onConnectionStateChanged(gatt.getDevice(), 10);
		}
	}

	public NotifyConnectionChange10(final GattCallbackHolder owner, final BluetoothGatt gatt) {
		super();
		this.owner = owner;
		this.gatt = gatt;
	}
}
