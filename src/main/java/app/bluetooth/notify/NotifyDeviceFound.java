package app.bluetooth.notify;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.notify.BluetoothHRMManager.BluetoothCallbackOwner;
import app.bluetooth.notify.BluetoothHRMManager.BluetoothEventCallback;

/**
 * Reports one found device to every callback on owner.manager, in list order. Each callback
 * receives the same device instance.
 */
public final class NotifyDeviceFound implements Runnable {
	public final BluetoothCallbackOwner owner;
	public final BluetoothDevice device;

	@Override
	public final void run() {
		final BluetoothCallbackOwner owner = this.owner;
		final BluetoothDevice device = this.device;
		for (final BluetoothEventCallback callback : owner.manager.callbacks) {
			callback.onDeviceFound(device);
		}
	}

	public NotifyDeviceFound(final BluetoothCallbackOwner owner, final BluetoothDevice device) {
		super();
		this.owner = owner;
		this.device = device;
	}
}
