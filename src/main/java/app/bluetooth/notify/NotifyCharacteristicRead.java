/*
 * Runnable that hands the first byte of a characteristic to each listener of the owner's manager
 * as an unsigned status value, through onStatusChanged.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothGattCharacteristic;

import app.bluetooth.notify.BluetoothSensorManager.BluetoothSensorCallbacks;
import app.bluetooth.notify.BluetoothSensorManager.GattCallback;

public final class NotifyCharacteristicRead implements Runnable {

	public final GattCallback owner;
	public final BluetoothGattCharacteristic characteristic;

	@Override
	public final void run() {
		final GattCallback owner = this.owner;
		final BluetoothGattCharacteristic characteristic = this.characteristic;
		for (final BluetoothSensorCallbacks callback : owner.manager.listeners) {
			// FORMAT_UINT8 at offset 0 gives a value in the range 0 to 255; a value of 0xFF
			// arrives as 255, not -1.
			callback.onStatusChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
		}
	}

	public NotifyCharacteristicRead(final GattCallback owner,
			final BluetoothGattCharacteristic characteristic) {
		super();
		this.owner = owner;
		this.characteristic = characteristic;
	}
}
