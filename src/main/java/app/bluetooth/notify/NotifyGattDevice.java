package app.bluetooth.notify;

import android.bluetooth.BluetoothGatt;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyGattDevice implements Runnable {

	public final BluetoothGatt gatt;

	public final GattCallbackHolder owner;

	/**
	 * Uses the gatt passed to the constructor, not owner.gatt. The device reported is therefore
	 * fixed when this runnable is created.
	 */
	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		final BluetoothGatt gatt1 = this.gatt;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onGattDevice(gatt1.getDevice());
		}
	}

	public NotifyGattDevice(final GattCallbackHolder owner, final BluetoothGatt gatt) {
		super();
		this.owner = owner;
		this.gatt = gatt;
	}
}
