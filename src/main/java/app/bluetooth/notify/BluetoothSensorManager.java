/*
 * Manages one shared link to a Bluetooth LE heart-rate sensor: it checks for an enabled LE-capable
 * adapter, runs a discovery scan that reports pulse-rate devices, connects over GATT, turns on
 * heart rate notifications and then reads the battery level. Callers register listener objects,
 * call register to learn the adapter status, then call startDiscovery, connect or connectSaved.
 * GattCallback drives setup from the system's GATT callbacks and posts most listener events to a
 * main-thread Handler. The singleton, the listener list, the adapter and the current GattCallback
 * are shared state, and removing the last listener through removeListener tears everything down
 * and drops the singleton.
 */
package app.bluetooth.notify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import settings.PreferenceStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class BluetoothSensorManager {

    /**
     * Shared singleton; removeListener sets it to null once the last listener leaves, so a later
     * getInstance builds a fresh manager with empty state.
     */
    public static BluetoothSensorManager instance;

    /**
     * Synchronized on the class, the same lock held by removeListener, isEnabled and isConnected,
     * so creating and dropping the singleton don't interleave.
     */
    public static synchronized BluetoothSensorManager getInstance() {
        if (instance == null) {
            instance = new BluetoothSensorManager();
        }
        return instance;
    }

    /**
     * Listener contract. The int passed to onConnecting is a progress value: connect passes 0 and
     * the setup steps pass 20, 40, 60 and 80. onStatusChanged receives 0 on failure or link loss,
     * 1 once connected, 2 after service discovery or a battery read, and 3 | 0x40000 on a battery
     * notification.
     */
    public interface BluetoothSensorCallbacks {
        void onStatusChanged(int status);
        void onDeviceFound(BluetoothDevice device);
        void onConnecting(BluetoothDevice device, int state);
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
        void onHeartRateChanged(int heartRate);
    }

    /**
     * Standard 16-bit Bluetooth SIG identifiers written in the base UUID form: heart rate service
     * 0x180D and battery service 0x180F.
     */
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Heart rate measurement 0x2A37, battery level 0x2A19, and the client characteristic
     * configuration descriptor 0x2902, which is written to switch notifications on or off on the
     * device.
     */
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Registered listeners, compared by identity: register skips a listener that is already
     * present, and releaseIfIdle removes the first identical one.
     */
    public ArrayList<BluetoothSensorCallbacks> listeners = new ArrayList<>();

    /**
     * True from startDiscovery until stopDiscovery, which is the span during which receiver is
     * registered with a context.
     */
    public boolean discovering = false;
    public DiscoveryReceiver receiver;

    /**
     * Cached default adapter, filled in by register; it stays null when the device has no adapter
     * or no LE support.
     */
    public BluetoothAdapter adapter;
    /**
     * Callback of the current or latest connection attempt; connect tears down the previous one
     * before replacing it.
     */
    public GattCallback gattCallback;

    /**
     * Set only by register, when the adapter exists, supports LE and is switched on; connect and
     * connectSaved do nothing while it is false.
     */
    public boolean enabled = false;

    /**
     * Latest decoded heart rate, reset to 0 by each connect.
     */
    public int heartRate = 0;

    /**
     * Main-looper handler; GATT and broadcast callbacks post listener calls here, so listeners run
     * on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Removes the given listener and, only if none remain, stops discovery and releases the GATT
     * connection, the adapter and the handler. It returns true after teardown so the caller can
     * drop the singleton; while other listeners are left nothing else changes and it returns
     * false.
     */
    public final boolean releaseIfIdle(Context context, BluetoothSensorCallbacks callbacks) {
        Iterator<BluetoothSensorCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == callbacks) {
                iterator.remove();
                break;
            }
        }
        if (!listeners.isEmpty()) {
            return false;
        }
        // Discovery is stopped first so the receiver is unregistered with the supplied context
        // before the fields are cleared.
        if (discovering) {
            stopDiscovery(context);
        }
        if (gattCallback != null) {
            // cleanup needs gatt still set in order to write the disable value, so it runs before
            // disconnect and close.
            gattCallback.cleanup();
            if (gattCallback.gatt != null) {
                gattCallback.gatt.disconnect();
                gattCallback.gatt.close();
                gattCallback.gatt = null;
            }
            if (gattCallback.client != null) {
                gattCallback.client.close();
            }
            gattCallback = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (handler != null) {
            // Passing null drops every pending posted listener call, so none is delivered after
            // teardown.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        return true;
    }

    /**
     * Static way to leave; the manager itself is discarded when releaseIfIdle reports that no
     * listeners remain.
     */
    public synchronized static void removeListener(Context context, BluetoothSensorCallbacks callbacks) {
        if (instance != null) {
            if (instance.releaseIfIdle(context, callbacks)) {
                instance = null;
            }
        }
    }

    /**
     * Reads the flag without creating the singleton.
     */
    public synchronized static boolean isEnabled() {
        if (instance == null) {
            return false;
        }
        return instance.enabled;
    }

    /**
     * Name of the device on the live link; returns an empty string at the first missing step: no
     * callback, no connected gatt, no device, or a device without a name.
     */
    public String getDeviceName() {
        if (gattCallback == null) {
            return "";
        }
        if (gattCallback.gatt == null) {
            return "";
        }
        BluetoothDevice device = gattCallback.gatt.getDevice();
        if (device == null) {
            return "";
        }
        String name = device.getName();
        return name == null ? "" : name;
    }

    /**
     * Adds the listener once and reports the adapter state as a code: 5 when already enabled, 1
     * when the adapter is found switched on now, 2 with no adapter, 3 without LE support, 4 when
     * the adapter exists but is off. For example, a phone with Bluetooth off gets 4 and enabled
     * stays false, so a later register after it is switched on returns 1.
     */
    public synchronized int register(Context context, BluetoothSensorCallbacks callbacks) {
        boolean add = true;
        Iterator<BluetoothSensorCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == callbacks) {
                add = false;
                break;
            }
        }
        if (add) {
            listeners.add(callbacks);
        }
        // The early 5 is returned even for a newly added listener, without checking the adapter
        // again.
        if (instance.enabled) {
            return 5;
        }
        int result;
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                result = 2;
            } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Cleared so that a later call repeats both the lookup and the feature check.
                adapter = null;
                result = 3;
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }
        if (result == 1) {
            if (adapter.isEnabled()) {
                enabled = true;
                return 1;
            } else {
                result = 4;
            }
        }
        return result;
    }

    /**
     * Reconnects to the address stored in preferences. 17 characters is the length of a
     * colon-separated MAC address (six two-digit hex pairs plus five colons, 12 + 5 = 17); any
     * other length, including an empty string, skips the attempt.
     */
    public void connectSaved(Context context) {
        synchronized (this) {
            PreferenceStore.loadPreferences(context);
            if (PreferenceStore.heartRateSensorAddress.length() == 17) {
                String address = PreferenceStore.heartRateSensorAddress;
                // The nested lock is on the same object and is reentrant, so it adds no extra
                // waiting.
                synchronized (this) {
                    if (this.enabled) {
                        BluetoothAdapter adapter = this.adapter;
                        if (adapter != null) {
                            // getRemoteDevice builds a device object from the address without a
                            // scan.
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            if (device != null) {
                                connect(context, device);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a GATT connection to the device and replaces any earlier one. The onConnecting call
     * with progress 0 runs directly on the calling thread, while later events are posted. The
     * callback's client holds the handle returned by connectGatt; its gatt field is filled only
     * once the link reports connected.
     */
    public synchronized void connect(Context context, BluetoothDevice device) {
        heartRate = 0;
        if (!this.enabled) {
            return;
        }
        if (listeners != null) {
            for (BluetoothSensorCallbacks listener : listeners) {
                listener.onConnecting(device, 0);
            }
        }
        if (enabled) {
            if (gattCallback != null) {
                // The old callback is torn down before the field is overwritten, so the old link's
                // notifications are switched off and its handles closed.
                gattCallback.cleanup();
                if (gattCallback.gatt != null) {
                    gattCallback.gatt.disconnect();
                    gattCallback.gatt.close();
                    gattCallback.gatt = null;
                }
                if (gattCallback.client != null) {
                    gattCallback.client.close();
                }
            }
            heartRate = 0;
        }
        gattCallback = new GattCallback();
        // From API 23 the transport can be forced to LE; earlier versions use the overload without
        // a transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection attempt instead of waiting in the
            // background.
            gattCallback.client = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gattCallback.client = device.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Restarts discovery and registers a receiver for found devices and for scan completion. When
     * register has not set an adapter, it only stops an earlier scan.
     */
    public void startDiscovery(Context context) {
        if (discovering) {
            stopDiscovery(context);
        }
        if (adapter != null) {
            discovering = true;
            receiver = new DiscoveryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(receiver, filter);
            // A scan that is already running is cancelled so that a fresh one begins.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            adapter.startDiscovery();
        }
    }

    /**
     * Cancels the scan and unregisters the receiver; each step checks its own condition, so the
     * method can also be called when no scan is running.
     */
    public void stopDiscovery(Context context) {
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
        if (discovering) {
            // unregisterReceiver throws when the receiver is not registered with that context; the
            // exception is recorded to Crashlytics instead of thrown, and discovering is still
            // cleared.
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            discovering = false;
        }
        if (receiver != null) {
            receiver = null;
        }
    }

    /**
     * Handles discovery broadcasts for startDiscovery: it reports only devices whose class is
     * pulse-rate health, and it restarts discovery each time a scan round finishes.
     */
    public class DiscoveryReceiver extends BroadcastReceiver {
        public final BluetoothSensorManager manager = BluetoothSensorManager.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Filters on the device class the broadcast carries; other device types are
                // ignored.
                if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.HEALTH_PULSE_RATE) {
                    if (listeners != null) {
                        // Posted to the handler, so listeners run after onReceive has returned.
                        handler.post(() -> {
                            for (BluetoothSensorCallbacks listener : listeners) {
                                listener.onDeviceFound(device);
                            }
                        });
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // keep scanning until discovery is stopped explicitly
                if (adapter != null) {
                    adapter.startDiscovery();
                }
            }
        }
    }

    /**
     * GATT callback for one connection. It holds the connection handles and the characteristics it
     * finds, and it runs the setup steps in order, each one started by the completion callback of
     * the previous one.
     */
    public class GattCallback extends BluetoothGattCallback {
        public final BluetoothSensorManager manager = BluetoothSensorManager.this;

        public int state = 0; // next setup step: 0 = heart rate, 1 = battery, 2 = done, -1 = disconnected
        public BluetoothGatt gatt;
        /**
         * gatt is set once connected and cleared on disconnect; client is the handle returned by
         * connectGatt and is kept so teardown can close it even if the link never came up.
         */
        public BluetoothGatt client;
        /**
         * Configuration descriptor of the heart rate characteristic, kept so cleanup can write the
         * disable value.
         */
        public BluetoothGattDescriptor descriptor;
        public BluetoothGattCharacteristic heartRateCharacteristic;
        public BluetoothGattCharacteristic batteryCharacteristic;

        /**
         * Switches notifications off on the device and locally, then drops the characteristic
         * references. Without a connected gatt, only the references are cleared.
         */
        public void cleanup() {
            if (gatt != null) {
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                if (heartRateCharacteristic != null) {
                    gatt.setCharacteristicNotification(heartRateCharacteristic, false);
                }
                if (batteryCharacteristic != null) {
                    gatt.setCharacteristicNotification(batteryCharacteristic, false);
                }
            }
            descriptor = null;
            heartRateCharacteristic = null;
            batteryCharacteristic = null;
        }

        /**
         * Runs the setup step named by state. Step 0 enables heart rate notifications, locally and
         * by writing the enable value to the configuration descriptor. The write's completion
         * calls onDescriptorWrite, which comes back here for step 1, a read of the battery level.
         * Any other state, including 2 and -1, does nothing.
         */
        public final void advanceSetup() {
            switch (state) {
                case 0:
                    // State moves on before the step runs, so a repeat call performs the next step
                    // instead of this one again.
                    state = 1;
                    BluetoothGattService service = gatt.getService(HEART_RATE_SERVICE);
                    if (service != null) {
                        if (listeners != null) {
                            handler.post(() -> {
                                for (BluetoothSensorCallbacks listener: listeners) {
                                    listener.onConnecting(gatt.getDevice(), 20);
                                }
                            });
                        }
                        heartRateCharacteristic = service.getCharacteristic(HEART_RATE_MEASUREMENT);
                        if (heartRateCharacteristic != null) {
                            if (listeners != null) {
                                handler.post(() -> {
                                    for (BluetoothSensorCallbacks listener: listeners) {
                                        listener.onConnecting(gatt.getDevice(), 40);
                                    }
                                });
                            }
                            // Enabling locally only routes notifications to this callback; the
                            // device starts sending them after the descriptor write below.
                            if (gatt.setCharacteristicNotification(heartRateCharacteristic, true)) {
                                if (listeners != null) {
                                    handler.post(() -> {
                                        for (BluetoothSensorCallbacks listener : listeners) {
                                            listener.onConnecting(gatt.getDevice(), 60);
                                        }
                                    });
                                }
                                descriptor = heartRateCharacteristic.getDescriptor(CLIENT_CONFIG);
                                if (descriptor != null) {
                                    if (listeners != null) {
                                        handler.post(() -> {
                                            for (BluetoothSensorCallbacks listener : listeners) {
                                                listener.onConnecting(gatt.getDevice(), 80);
                                            }
                                        });
                                    }
                                    // Both the value set and the queueing of the write must
                                    // succeed. onConnected is reported once the write is queued,
                                    // before it completes.
                                    if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                            && gatt.writeDescriptor(descriptor)) {
                                        if (listeners != null) {
                                            handler.post(() -> {
                                                for (BluetoothSensorCallbacks listener : listeners) {
                                                    listener.onConnected(gatt.getDevice());
                                                }
                                            });
                                        }
                                    } else {
                                        // On failure, notifications are turned off locally and the
                                        // characteristic is dropped, so onCharacteristicChanged
                                        // ignores later heart rate values.
                                        gatt.setCharacteristicNotification(heartRateCharacteristic, false);
                                        heartRateCharacteristic = null;
                                        if (listeners != null) {
                                            handler.post(() -> {
                                                for (BluetoothSensorCallbacks listener : listeners) {
                                                    listener.onDisconnected(gatt.getDevice());
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // A heart rate characteristic without a configuration
                                    // descriptor can't be enabled on the device, so it is dropped
                                    // and status 0 is reported.
                                    gatt.setCharacteristicNotification(heartRateCharacteristic, false);
                                    heartRateCharacteristic = null;
                                    if (listeners != null) {
                                        handler.post(() -> {
                                            for (BluetoothSensorCallbacks listener : listeners) {
                                                listener.onStatusChanged(0);
                                            }
                                        });
                                    }
                                }
                            } else {
                                heartRateCharacteristic = null;
                                if (listeners != null) {
                                    handler.post(() -> {
                                        for (BluetoothSensorCallbacks listener : listeners) {
                                            listener.onStatusChanged(0);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (listeners != null) {
                                handler.post(() -> {
                                    for (BluetoothSensorCallbacks listener : listeners) {
                                        listener.onStatusChanged(0);
                                    }
                                });
                            }
                        }
                    } else {
                        if (listeners != null) {
                            handler.post(() -> {
                                for (BluetoothSensorCallbacks listener : listeners) {
                                    listener.onStatusChanged(0);
                                }
                            });
                        }
                    }
                    break;
                case 1:
                    state = 2;
                    service = gatt.getService(BATTERY_SERVICE);
                    if (service != null) {
                        service.getCharacteristics();
                        batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL);
                        if (batteryCharacteristic != null) {
                            // The result arrives in onCharacteristicRead.
                            gatt.readCharacteristic(batteryCharacteristic);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Each completed descriptor write moves setup to the next step, whatever the status
            // reports.
            advanceSetup();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // A completed battery read is reported as status 2; the bytes that were read are not
            // passed on.
            if (characteristic.equals(batteryCharacteristic)) {
                if (listeners != null) {
                    handler.post(() -> {
                        for (BluetoothSensorCallbacks listener : listeners) {
                            listener.onStatusChanged(2);
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.equals(heartRateCharacteristic)) {
                // bit 0 of the flags byte selects an 8 or 16 bit value, which follows the flags byte
                int format;
                if ((characteristic.getValue()[0] & 0x01) == 1) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                }
                // Bytes 0x00 0x48 have bit 0 clear, so UINT8 at offset 1 gives 72; bytes 0x01 0x2C
                // 0x01 select UINT16, read little-endian as 0x012C = 300.
                heartRate = characteristic.getIntValue(format, 1);
                if (listeners != null) {
                    // The posted lambda reads the heartRate field when it runs, so listeners get
                    // whatever value is stored at that time.
                    handler.post(() -> {
                        for (BluetoothSensorCallbacks listener : listeners) {
                            listener.onHeartRateChanged(heartRate);
                        }
                    });
                }
            } else if (characteristic.equals(batteryCharacteristic)) {
                if (listeners != null) {
                    handler.post(() -> {
                        for (BluetoothSensorCallbacks listener : listeners) {
                            // 3 | 0x40000 equals 0x40003 (262147); the battery level itself is not
                            // passed on.
                            listener.onStatusChanged(3 | 0x40000);
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // newState follows the BluetoothProfile constants: 0 disconnected, 1 connecting, 2
            // connected, 3 disconnecting.
            switch (newState) {
                case 0:
                    state = -1;
                    // Link loss is reported only when a connected gatt was held, so an attempt
                    // that never reached the connected state reports nothing here.
                    if (this.gatt != null) {
                        if (listeners != null) {
                            handler.post(() -> {
                                for (BluetoothSensorCallbacks listener : listeners) {
                                    listener.onStatusChanged(0);
                                }
                            });
                        }
                    }
                    this.gatt = null;
                    // Closes the handle passed in, which releases this connection.
                    gatt.close();
                    break;
                case 1:
                    state = -1;
                    if (listeners != null) {
                        handler.post(() -> {
                            for (BluetoothSensorCallbacks listener : listeners) {
                                listener.onStatusChanged(0);
                            }
                        });
                    }
                    break;
                case 2:
                    // Resets setup to its first step for this link. Services must be discovered
                    // before advanceSetup can find them, so setup waits for onServicesDiscovered.
                    state = 0;
                    if (listeners != null) {
                        handler.post(() -> {
                            for (BluetoothSensorCallbacks listener : listeners) {
                                listener.onStatusChanged(1);
                            }
                        });
                    }
                    this.gatt = gatt;
                    gatt.discoverServices();
                    break;
                case 3:
                    state = -1;
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Setup starts only after services are known, because getService returns nothing
            // before discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listeners != null) {
                    handler.post(() -> {
                        for (BluetoothSensorCallbacks listener : listeners) {
                            listener.onStatusChanged(2);
                        }
                    });
                }
                // Starts step 0; the next step is chained through onDescriptorWrite.
                advanceSetup();
            } else {
                if (listeners != null) {
                    handler.post(() -> {
                        for (BluetoothSensorCallbacks listener : listeners) {
                            listener.onStatusChanged(0);
                        }
                    });
                }
            }
        }
    }

    /**
     * True while a sensor link is up: the callback stores gatt once connected and clears it on
     * disconnect. Reports false when no instance exists, and does not create one.
     */
    public synchronized static boolean isConnected() {
        return instance != null && instance.gattCallback != null && instance.gattCallback.gatt != null;
    }
}
