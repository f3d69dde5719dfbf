package testsupport;

import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.bluetooth.notify.BluetoothSensorManager;
import app.tier.state.SessionKeyHolder;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.MainMenu_Activity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import model.parcel.SegmentData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Signed-in state, menu navigation and reply building shared by the history-area tests. */
public final class HistoryFixtures {

    /** Session key as the server hands it out; its first four bytes are the user id, 7. */
    public static final byte[] KEY = {7, 0, 0, 0, 11, 12, 13, 14, 15, 16, 17, 18};

    /** Forgets what a test leaves in the app's singletons; called before and after each test. */
    public static void reset() {
        TierState.instance = null;
        SessionKeyHolder.instance = null;
        SignInManager.instance = null;
        BluetoothSensorManager.instance = null;
        TierStateManager.getInstance().listeners.clear();
    }

    /** The state a completed sign-in leaves: session key and Google account. */
    public static void signIn() {
        TierState.getInstance().storeKey(KEY.clone());
        SignInManager.getInstance().displayName = "Ann";
        SignInManager.getInstance().email = "ann@example.org";
    }

    /** Starts the main menu and answers its version check: current version, no maintenance. */
    public static ActivityController<MainMenu_Activity> startMenu(FakeServer server) throws Exception {
        ActivityController<MainMenu_Activity> menu = Robolectric.buildActivity(MainMenu_Activity.class).setup();
        server.expect(0);
        reply(server, 0, 121, 121, 0, 0, 0, 0, 0x60);
        return menu;
    }

    /** Answers once the app's pending main-thread work has run, so that FakeServer waits for this reply. */
    public static void reply(FakeServer server, int... bytes) throws Exception {
        ShadowLooper.idleMainLooper();
        server.reply(bytes);
    }

    /**
     * Opens the entry of an hour's run as HistoryFragment does: 10 km at 10 km/h, up 50 m and down
     * 30 m, with or without heart rate; returns once both tabs have loaded.
     */
    public static ActivityController<HistoryEntry_Activity> openEntry(boolean heartRate) throws Exception {
        int beat = heartRate ? 1 : 0;
        ArrayList<SegmentData> run = new ArrayList<>();
        // time s, latitude, longitude, distance m, speed km/h, altitude m, heart rate
        run.add(new SegmentData(0, 38.70f, -9.10f, 0, 10f, 100, 120 * beat, (byte) 0));
        run.add(new SegmentData(1800, 38.72f, -9.12f, 5000, 10f, 150, 140 * beat, (byte) 0));
        run.add(new SegmentData(3600, 38.74f, -9.14f, 10000, 10f, 120, 150 * beat, (byte) 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryEntry_Activity.class)
                .putExtra("ownerId", 7L).putExtra("eventId", 5).putExtra("userId", 7L)
                .putExtra("eventName", "Run").putExtra("eventStartTime", 1610668800L)
                .putExtra("ceg", 50).putExtra("cel", 30).putExtra("performanceEntries", run);
        ActivityController<HistoryEntry_Activity> controller = Robolectric.buildActivity(HistoryEntry_Activity.class, intent).setup();
        for (int i = 0; i < 200 && controller.get().loadingDialog != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNull("tabs still loading", controller.get().loadingDialog);
        return controller;
    }

    /** Gives a connecting GATT link a heart-rate service; returns its measurement characteristic. */
    public static BluetoothGattCharacteristic heartRateService(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothSensorManager.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothSensorManager.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(BluetoothSensorManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        Shadows.shadowOf(gatt).addDiscoverableService(service);
        Shadows.shadowOf(gatt).allowCharacteristicNotification(measurement);
        return measurement;
    }

    /** A notification from the strap, as the Bluetooth stack hands it over. */
    public static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic measurement, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        measurement.setValue(value);
        Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        ShadowLooper.idleMainLooper();
    }

    /** The fragment shown in the main menu's placeholder. */
    public static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /** Taps the views with these ids one after the other, each in the fragment then shown. */
    public static Fragment tap(FragmentActivity activity, int... ids) {
        for (int id : ids) {
            top(activity).getView().findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
        return top(activity);
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses a button (BUTTON_POSITIVE...) of the shown dialog fragment with this tag. */
    public static void press(FragmentActivity activity, String tag, int button) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A datagram in the protocol's little-endian layout. */
    public static final class Packet {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Packet(int id) {
            out.write(id);
        }

        public Packet u8(int v) {
            out.write(v);
            return this;
        }

        public Packet u16(int v) {
            return u8(v & 0xFF).u8(v >> 8 & 0xFF);
        }

        public Packet u32(long v) {
            return u16((int) (v & 0xFFFF)).u16((int) (v >> 16 & 0xFFFF));
        }

        public Packet bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        public Packet str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return u8(b.length).bytes(b);
        }

        public byte[] toBytes() {
            return out.toByteArray();
        }

        public int[] ints() {
            byte[] b = out.toByteArray();
            int[] ints = new int[b.length];
            for (int i = 0; i < b.length; i++) {
                ints[i] = b[i] & 0xFF;
            }
            return ints;
        }
    }
}
