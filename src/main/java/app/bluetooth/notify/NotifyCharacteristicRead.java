package app.bluetooth.notify;

import android.bluetooth.BluetoothGattCharacteristic;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;
import app.bluetooth.notify.BluetoothHRMManager.GattCallbackHolder;

public final class NotifyCharacteristicRead implements Runnable {

	public final GattCallbackHolder owner;
	public final BluetoothGattCharacteristic characteristic;

	@Override
	public final void run() {
		final GattCallbackHolder owner = this.owner;
		final BluetoothGattCharacteristic characteristic = this.characteristic;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			// Only the first byte is read, as unsigned 8-bit, giving 0 to 255; later bytes are
			// ignored. The value is read again for each callback.
			callback.onValueChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
		}
	}

	public NotifyCharacteristicRead(final GattCallbackHolder owner,
			final BluetoothGattCharacteristic characteristic) {
		super();
		this.owner = owner;
		this.characteristic = characteristic;
	}
}
