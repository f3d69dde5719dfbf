/*
 * Shows a live heart-rate chart over six flat zone bands whose heights come from the user's age.
 * Setup needs two steps, in either order. ZoneChartSetupTask builds the chart and calls
 * finishSetup(2). The age step calls finishSetup(ZONE0_FLAG), either after the user-data reply in
 * onMessageReceived or as the not-logged-in fallback in onResume. Only when both bits are set does
 * finishSetup size the bands and register with the Bluetooth sensor manager. After that, each
 * heart-rate reading adds a point, slides a 60-second window over the bands and the axis, and
 * marks the lowest and highest recent readings. onPause releases the request, the listeners and
 * the prompt, and onResume sets them up again.
 */
package app.ui.heartzones;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdsManager;
import app.bluetooth.notify.BluetoothSensorManager;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.dialog.ConfirmDialog;
import app.map.BaseFragment;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import settings.PreferenceStore;
import app.codec.MapUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.android.gms.ads.AdView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import timeline.format.OffsetLabelFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.privevex.R;
import com.privevex.activities.HeartRatePairing_Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HeartRateFragment extends BaseFragment implements MessageListener, BluetoothSensorManager.BluetoothSensorCallbacks {
    /**
     * These are the two bits finishSetup waits for. ZONE0_FLAG is passed once the age is known or
     * given up on. ZONE5_FLAG has the same value as the literal 2 that ZoneChartSetupTask passes
     * after building the chart, and READY_FLAGS is both bits, value 3.
     */
    private static final int ZONE0_FLAG = 1;
    private static final int ZONE5_FLAG = 2;
    private static final int READY_FLAGS = ZONE0_FLAG | ZONE5_FLAG;

    /**
     * Used twice in onHeartRateChanged: as the visible window in seconds, and as the count of
     * latest readings scanned for extremes. The two agree only when readings arrive once per
     * second.
     */
    private static final float VIEW_WIDTH = 60f;

    /**
     * finishSetup only ORs bits into this field. Once it equals READY_FLAGS, every later call
     * repeats the band sizing and the sensor registration.
     */
    public int readyFlags = 0;

    public TextView bpmText;
    /**
     * Kept when no birth date is parsed. With 30 the maximum heart rate is 208 - 21 = 187 bpm.
     */
    public int age = 30;

    public LineChart zonesChart;
    public AdView adBanner;

    public XAxis xAxis;

    public LineData lineData;

    public LineDataSet lowEffortSet;
    public LineDataSet maintenanceSet;
    public LineDataSet fitnessSet;
    public LineDataSet cardioSet;
    public LineDataSet hardcoreSet;
    public LineDataSet maxSet;
    public LineDataSet heartRateSet;
    public LineDataSet heartRatePointsSet;

    public ArrayList<Entry> lowEffortEntries;
    public ArrayList<Entry> maintenanceEntries;
    public ArrayList<Entry> fitnessEntries;
    public ArrayList<Entry> cardioEntries;
    public ArrayList<Entry> hardcoreEntries;
    public ArrayList<Entry> maxEntries;
    public ArrayList<Entry> heartRateEntries;
    public ArrayList<Entry> heartRateExtremes;

    /**
     * Zero means no reading yet. The first reading stores the clock here, so the elapsed time
     * starts at 0 s.
     */
    public long startTimeMillis = 0;
    public OffsetLabelFormatter elapsedTimer;

    /**
     * Created in onUpdate, closed when a type-10 reply arrives, replaced by the next onUpdate, and
     * closed and cleared in onPause.
     */
    public TransferSession pendingUserDataRequest;

    public ConfirmDialog dialog;

    /**
     * Records one readiness bit; once both bits are set, it sizes the bands from age and registers
     * with the sensor manager. An age outside 0 to 220 returns before either step, so the bands
     * stay at 0 and no sensor connects. Example: age 40 gives 208 - 28 = 180, so the bands sit at
     * 90, 108, 126, 144, 162 and 180. Both entries of a band get the same y, keeping its top flat.
     */
    public final void finishSetup(int flag) {
        readyFlags = readyFlags | flag;
        if (readyFlags != READY_FLAGS)
            return;
        if (age < 0 || age > 220)
            return;
        float maxHeartRate = 208 - (0.7f * age);
        float level;
        lowEffortEntries.get(0).setY(level = 0.5f * maxHeartRate);
        lowEffortEntries.get(1).setY(level);
        maintenanceEntries.get(0).setY(level = 0.6f * maxHeartRate);
        maintenanceEntries.get(1).setY(level);
        fitnessEntries.get(0).setY(level = 0.7f * maxHeartRate);
        fitnessEntries.get(1).setY(level);
        cardioEntries.get(0).setY(level = 0.8f * maxHeartRate);
        cardioEntries.get(1).setY(level);
        hardcoreEntries.get(0).setY(level = 0.9f * maxHeartRate);
        hardcoreEntries.get(1).setY(level);
        maxEntries.get(0).setY(maxHeartRate);
        maxEntries.get(1).setY(maxHeartRate);
        // The entries were changed in place, so the chart must redraw to show the new heights.
        zonesChart.invalidate();
        int result = BluetoothSensorManager.getInstance().register(context, this);
        // Results 1 and 5 both call connectSaved. Result 4 asks to enable Bluetooth under request code 26449.
        // Results 2 and 3 toast and leave the screen; any other value does nothing.
        switch (result) {
            case 1:
                BluetoothSensorManager.getInstance().connectSaved(context);
                break;
            case 4:
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 26449);
                break;
            case 5:
                BluetoothSensorManager.getInstance().connectSaved(context);
                break;
            case 2:
                Toast.makeText(context, getString(R.string.heart_sensor_pairing_error_initializing), Toast.LENGTH_LONG).show();
                popBackStack();
                break;
            case 3:
                Toast.makeText(context, getString(R.string.heart_sensor_pairing_error_ble), Toast.LENGTH_LONG).show();
                popBackStack();
                break;
            default:
        }
    }

    /**
     * Runs only when tier data exists, and sends a 13-byte request. Its first byte comes from
     * MapUtils.intToBytes(11), followed by 12 bytes copied from the tier payload; arraycopy throws
     * if that payload is shorter than 12 bytes.
     */
    @Override
    public void onUpdate() {
        if (TierStateManager.getInstance().hasTierData()) {
            byte[] payload = new byte[13];
            byte[] code = MapUtils.intToBytes(11);
            payload[0] = code[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
            // Any earlier request has close() called and is dropped first, so the field holds at most
            // one request.
            if (pendingUserDataRequest != null) {
                pendingUserDataRequest.close();
                pendingUserDataRequest = null;
            }
            // The session is given a UserDataTimeoutListener, which shows the timeout toast when
            // the session reports.
            pendingUserDataRequest = new TransferSession(context, getString(R.string.user_data_retrieve), payload, 3, 500, 500, new UserDataTimeoutListener(this), 0, true);
        }
    }

    /**
     * Handles only message type 10, and nothing while paused. In the reply, the byte at index 1
     * gives the length L of a leading field. Skipping L + 1 bytes and then one more byte reaches a
     * command byte, followed by a 10-character yyyy-MM-dd birth date.
     */
    @Override
    public void onMessageReceived(Message message) {
        if (paused) return;
        switch (message.what) {
            case 10:
                if (pendingUserDataRequest != null)
                    pendingUserDataRequest.close();
                // handle response
                byte[] rawData = message.getData().getByteArray("rawData");
                int dataLength = message.arg1;
                int pos = 0;
                if (dataLength >= 2 + pos) {
                    int packetLength = -1;
                    packetLength = rawData[pos + 1] & 0xFF;

                    // Example: with L = 4, pos reaches 6 and the command byte sits at 6, so the
                    // date spans 7 to 16 and dataLength must be at least 17. Any shorter reply
                    // returns without calling finishSetup, which leaves the zones unsized.
                    pos += packetLength + 1;

                    pos += 1;

                    if (dataLength < pos + 1)
                        return;

                    if (rawData[pos] != 'M') {
                        byte command = rawData[pos];
                    }
                    pos += 1;
                    if (dataLength < pos + 10)
                        return;

                    String birthDate = MapUtils.readString(rawData, pos, 10);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        // On a parse failure, the exception is recorded and date stays null. Age
                        // then keeps its previous value, but finishSetup still runs.
                        date = sdf.parse(birthDate);
                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (date != null) {
                        long birthTime = date.getTime();
                        long currentTime = System.currentTimeMillis();
                        long millis = currentTime - birthTime;
                        // About 365.24 days in milliseconds. The division truncates, so 39.9 years
                        // gives age 39.
                        final long year = 31556926000L;
                        age = (int) (millis / year);
                    }
                    finishSetup(ZONE0_FLAG);
                    if (pendingUserDataRequest != null)
                        pendingUserDataRequest.dismissDialog();
                }
        }
    }

    /**
     * Appends the reading at the elapsed time in seconds and moves the band edges and axis to the
     * 60 seconds ending there. Example: a reading at 75.5 s gives a window of 15.5 to 75.5 and a
     * label offset of 75. During the first minute startTime is negative.
     */
    @Override
    public void onHeartRateChanged(int heartRate) {
        bpmText.setText(Integer.toString(heartRate));
        if (startTimeMillis == 0)
            startTimeMillis = System.currentTimeMillis();
        float elapsedTime = (System.currentTimeMillis() - startTimeMillis) / 1000f;
        float startTime = elapsedTime - VIEW_WIDTH;
        elapsedTimer.offset = (long) elapsedTime;

        heartRateEntries.add(new Entry(elapsedTime, heartRate));

        // With a single reading, the points set keeps the hidden state it got in setup. The scan
        // runs from newest to oldest over at most 60 readings, and its strict comparisons keep the
        // newest entry among ties.
        if (heartRateEntries.size() >= 2) {
            heartRateExtremes.clear();
            Entry max = null;
            Entry min = null;
            float minVal = Float.MAX_VALUE;
            float maxVal = -Float.MAX_VALUE;
            Entry current;
            int beginning = Math.max(heartRateEntries.size() - (int) VIEW_WIDTH, 0);
            for (int i = heartRateEntries.size() - 1; i >= beginning; i--) {
                current = heartRateEntries.get(i);
                if (current.getY() < minVal) {
                    min = current;
                    minVal = min.getY();
                }
                if (current.getY() > maxVal) {
                    max = current;
                    maxVal = max.getY();
                }
            }
            if (min != null && max != null) {
                heartRateExtremes.add(min);
                heartRateExtremes.add(max);
                heartRatePointsSet.setVisible(true);
            } else
                heartRatePointsSet.setVisible(false);
        }
        // Index 0 is each band's left edge and index 1 its right edge, so every band spans exactly
        // the visible window.
        lowEffortEntries.get(0).setX(startTime);
        lowEffortEntries.get(1).setX(elapsedTime);
        maintenanceEntries.get(0).setX(startTime);
        maintenanceEntries.get(1).setX(elapsedTime);
        fitnessEntries.get(0).setX(startTime);
        fitnessEntries.get(1).setX(elapsedTime);
        cardioEntries.get(0).setX(startTime);
        cardioEntries.get(1).setX(elapsedTime);
        hardcoreEntries.get(0).setX(startTime);
        hardcoreEntries.get(1).setX(elapsedTime);
        maxEntries.get(0).setX(startTime);
        maxEntries.get(1).setX(elapsedTime);
        xAxis.setAxisMinimum(startTime);
        xAxis.setAxisMaximum(elapsedTime);
        // The data sets read these same lists, so the chart must be told the data changed before
        // it redraws the added point.
        zonesChart.notifyDataSetChanged();
        zonesChart.invalidate();
    }

    public void onBatteryLevel(int stateOfCharge) {
        Toast.makeText(context, "Your Heart-rate monitor has " + stateOfCharge + "% of battery left.", Toast.LENGTH_LONG).show();
    }

    /**
     * The manager reports a failure without the device, as status 0; the failed toast then names
     * no device.
     */
    @Override
    public void onStatusChanged(int status) {
        if (status == 0) onSensorPairingFailed(null);
    }

    /**
     * Routes through onConnecting with status 100, so the connected toast uses the same
     * device-name fallback.
     */
    @Override
    public void onConnected(BluetoothDevice sensor) {
        onConnecting(sensor, 100);
    }

    @Override
    public void onConnecting(BluetoothDevice sensor, int status) {
        // The name falls back in order: first the saved name, if the address matches the saved
        // address and that name is not empty, and otherwise the raw address.
        String sensorName = sensor.getName();
        if (sensorName == null || sensorName.length() == 0) {
            if (sensor.getAddress().equals(PreferenceStore.heartRateSensorAddress) && PreferenceStore.heartRateSensorName.length() > 0)
                sensorName = PreferenceStore.heartRateSensorName;
            else
                sensorName = sensor.getAddress();
        }
        // Status 100 shows a short connected toast and 0 a long connecting toast; any other status
        // shows nothing.
        switch (status) {
            case 100:
                Toast.makeText(context, getString(R.string.heart_rate_sensor_connected, sensorName), Toast.LENGTH_SHORT).show();
                break;
            case 0:
                Toast.makeText(context, getString(R.string.heart_rate_sensor_connect, sensorName), Toast.LENGTH_LONG).show();
                break;
            default:
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice sensor) {

    }

    @Override
    public void onDisconnected(BluetoothDevice sensor) {
        Toast.makeText(context, getString(R.string.heart_rate_sensor_disconnected, sensor.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the device name when there is one, otherwise a message that names no device.
     */
    public void onSensorPairingFailed(BluetoothDevice sensor) {
        if (sensor != null && sensor.getName() != null) {
            Toast.makeText(context, getString(R.string.heart_rate_sensor_failed, sensor.getName()), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(context, getString(R.string.heart_rate_sensor_failed_no_name), Toast.LENGTH_LONG).show();
    }

    /**
     * The ad banner is created only when the tier has expired. Otherwise adBanner stays null, and
     * pause, resume and destroy skip it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main_menu_tools_heart_rate, container, false);

        bpmText = (TextView) rootView.findViewById(R.id.bmp_TextView);
        zonesChart = (LineChart) rootView.findViewById(R.id.zones_LineChart);

        // Posted, so chart setup runs only after onCreateView has returned the inflated view.
        rootView.post(new ZoneChartSetupTask(HeartRateFragment.this));

        if (TierState.getInstance().isExpired()) {
            LinearLayout adPlaceHolder = (LinearLayout) rootView.findViewById(R.id.adPlaceHolder);
            adPlaceHolder.setVisibility(View.VISIBLE);
            adBanner = AdsManager.getInstance(context.getApplicationContext()).createBanner(context.getApplicationContext(), adPlaceHolder, "ca-app-pub-0000000000000000/0000000000");
        }
        return rootView;
    }

    /**
     * Releases everything this screen set up: the pending request, the UDP and sensor listeners
     * and any prompt. onResume registers again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pendingUserDataRequest != null) {
            pendingUserDataRequest.close();
            pendingUserDataRequest = null;
        }
        UdpClient.getInstance().unregister(this);
        if (dialog != null) {
            dialog.dismissSafely();
            dialog = null;
        }
        BluetoothSensorManager.removeListener(context, this);
        if (adBanner != null)
            adBanner.pause();
    }

    @Override
    public void onDestroy() {
        if (adBanner != null)
            adBanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reloaded first, so the address check uses the values stored at resume
        // time.
        PreferenceStore.loadPreferences(context);
        // 17 characters is the length of a colon-separated Bluetooth address such as
        // AA:BB:CC:DD:EE:FF. Any other length, including empty, shows the pairing prompt.
        if (PreferenceStore.heartRateSensorAddress.length() == 17) {
            // When logged in, the age arrives later through the UDP reply. Otherwise the default
            // age is used at once.
            if (TierStateManager.getInstance().hasTierData())
                UdpClient.getInstance().register(this);
            else {
                Toast.makeText(context, "You are not logged in. The zones are not tuned to you.", Toast.LENGTH_LONG).show();
                finishSetup(ZONE0_FLAG);
            }
        } else {
            // Any earlier prompt is dismissed so that only one is shown. The local dialog below
            // shadows this field.
            if (dialog != null) {
                dialog.dismissSafely();
                dialog = null;
            }
            ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // REORDER_TO_FRONT brings an already running pairing activity forward instead
                    // of stacking a new one.
                    Intent i = new Intent(context, HeartRatePairing_Activity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }

                @Override
                public void onCancel() {
                    // Declining to pair leaves the screen, since the tool cannot work without a
                    // sensor.
                    popBackStack();
                }
            };
            ConfirmDialog dialog = new ConfirmDialog();
            this.dialog = dialog;
            dialog.title = "No Heart-Rate Sensor Paired";
            dialog.message = "You need a paired Heart-Rate Sensor paired in order to use this tool. Do you want to pair one now?";
            dialog.positiveText = "Yes";
            dialog.negativeText = "No";
            dialog.listener = listener;
            dialog.show(getFragmentManager(), "GenericBinaryDialog");
        }
        if (adBanner != null)
            adBanner.resume();
    }
}
