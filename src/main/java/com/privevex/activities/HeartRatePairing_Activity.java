/*
 * Drives the heart-rate pairing screen through a gated startup. onStart checks the fine-location
 * permission on API 23 and above. checkBluetoothAndStart then asks BluetoothSensorManager to
 * register and branches on the status it returns, possibly detouring through the system
 * enable-Bluetooth prompt, whose answer comes back in onActivityResult. On a ready status it shows
 * the stored sensor from PreferenceStore, starts discovery, animates the refresh icon on a fresh
 * Handler and reconnects the saved sensor. onStop removes the handler and the listener, so the
 * next onStart runs the whole sequence again.
 */
package com.privevex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.feed.DeviceListAdapter;
import app.bluetooth.notify.BluetoothSensorManager;
import app.dialog.ConfirmDialog;
import settings.PreferenceStore;
import app.activities.handlers.HeartRateResetClickListener;
import app.activities.handlers.HeartRateResetRunnable;
import app.activities.handlers.PausableActivity;

import com.privevex.R;

/**
 * Pairing screen for a heart-rate sensor. It lists discovered devices, shows live BPM and
 * connection progress, and receives all sensor callbacks from BluetoothSensorManager between
 * register in checkBluetoothAndStart and removeListener in onStop.
 */
public class HeartRatePairing_Activity extends PausableActivity implements DeviceListAdapter.Listener, BluetoothSensorManager.BluetoothSensorCallbacks {
    /**
     * Starting value of rotationStartTime before any animation has run.
     */
    public static final int INITIAL_VALUE=0;
    /**
     * Request code sent with the enable-Bluetooth intent; onActivityResult compares against it to
     * recognise the user's answer.
     */
    private static final int REQUEST_ENABLE_BT=26449;

    public RelativeLayout lookingForDevicesLayout;
    public TextView bpmTextView;
    public ImageView refreshImageView;
    /**
     * Created only in the ready branch of checkBluetoothAndStart and cleared in onStop;
     * animateRefresh posts to it, so it must be non-null whenever the animation runs.
     */
    public Handler handler;
    public TextView deviceNameTextView;
    public TextView deviceMacTextView;
    public LinearLayout pairedDeviceLayout;
    /**
     * Together with the next view it splits one row by layout weight: onConnecting gives this view
     * weight p and the other 1-p, which draws a progress bar.
     */
    public View completedPercentageView;
    public View counterCompletedPercentageView;
    /**
     * At most one confirmation dialog is kept; it is dismissed and cleared in onPause.
     */
    public ConfirmDialog dialog;
    /**
     * Wall-clock milliseconds when the current refresh animation began; animateRefresh derives the
     * icon angle from the time elapsed since then.
     */
    public long rotationStartTime=INITIAL_VALUE;

    /**
     * Its devices list is edited directly by this activity, which then tells the adapter to
     * redraw.
     */
    public DeviceListAdapter devicesAdapter;

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        //Ignore devices that are already listed
        for (BluetoothDevice knownDevice : devicesAdapter.devices) {
            // Duplicates are matched by hardware address rather than object identity, so a sensor
            // reported again by discovery is not listed twice.
            if (knownDevice.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devicesAdapter.devices.add(device);
        devicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHeartRateChanged(int heartRate) {
        bpmTextView.setText(Integer.toString(heartRate));
    }

    /**
     * The manager reports failures without the device, as status 0; the failed toast then names
     * no device.
     */
    @Override
    public void onStatusChanged(int status) {
        // Every other status is ignored here.
        if (status==0) onDeviceConnectionFailed(null);
    }

    public void onBatteryLevel(int batteryLevel) {
        Toast.makeText(HeartRatePairing_Activity.this, "Your Heart-rate monitor has "+batteryLevel+"% of battery left.", Toast.LENGTH_LONG).show();
    }

    /**
     * Called with null from onStatusChanged; the same check also sends a sensor that reports no
     * name to the generic message. Hiding the filled view collapses the progress bar.
     */
    public void onDeviceConnectionFailed(BluetoothDevice device) {
        if (device!=null && device.getName()!=null) {
            Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_rate_sensor_failed, device.getName()), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_rate_sensor_failed_no_name), Toast.LENGTH_LONG).show();
        }
        completedPercentageView.setVisibility(View.GONE);
    }

    @Override
    public void onConnecting(BluetoothDevice device, int progress) {
        String deviceName=device.getName();
        // Example: a sensor that reports no name but whose address equals the stored sensor
        // address is shown under the stored name; any other nameless sensor is shown by its MAC
        // address.
        if (deviceName==null || deviceName.length()==0) { //Try to use the stored sensor name in case the sensor does not return a name
            if (device.getAddress().equals(PreferenceStore.heartRateSensorAddress) && PreferenceStore.heartRateSensorName.length()>0) {
                deviceName=PreferenceStore.heartRateSensorName;
            }
            else {
                deviceName=device.getAddress(); //Fallback display the MAC address if all else fails
            }
        }

        // Maps progress 0..100 to a weight of 0..1; for example, 40 gives weights 0.4 and 0.6, so
        // the filled view takes 40% of the row. Intermediate values only resize the bar, while 0
        // and 100 also show the device, toast and change visibility.
        final float percentage=((float) progress)/100;
        LinearLayout.LayoutParams completedPercentageParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, percentage);
        completedPercentageView.setLayoutParams(completedPercentageParams);
        LinearLayout.LayoutParams counterCompletedPercentageParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 1-percentage);
        counterCompletedPercentageView.setLayoutParams(counterCompletedPercentageParams);
        if (progress==0) { //Connection starting
            showPairedDevice(device);
            Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_rate_sensor_connect, deviceName), Toast.LENGTH_SHORT).show();
            completedPercentageView.setVisibility(View.VISIBLE);
        }
        else if (progress==100) { //Connection completed
            showPairedDevice(device);
            Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_rate_sensor_connected, deviceName), Toast.LENGTH_SHORT).show();
            completedPercentageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        // Reuses the 100% branch, so a completed connection shows the device, toasts "connected"
        // and hides the bar.
        onConnecting(device, 100);
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        Toast.makeText(this, getString(R.string.heart_rate_sensor_disconnected, device.getName()), Toast.LENGTH_SHORT).show();
        completedPercentageView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Read from preferences
        PreferenceStore.loadPreferences(this);

        //Setup UI
        setContentView(R.layout.activity_heart_rate_sensor_pairing);
        lookingForDevicesLayout=(RelativeLayout) findViewById(R.id.lookingForDevices_RelativeLayout);
        bpmTextView=(TextView) findViewById(R.id.bmp_TextView);
        refreshImageView=(ImageView) findViewById(R.id.refresh_ImageView);
        pairedDeviceLayout=(LinearLayout) findViewById(R.id.pairedDevice_LinearLayout);
        deviceNameTextView=(TextView) findViewById(R.id.deviceName_TextView);
        deviceMacTextView=(TextView) findViewById(R.id.deviceMAC_TextView);
        // The remove button's behaviour is in HeartRateResetClickListener, which is given this
        // activity.
        findViewById(R.id.removeDevice_Button).setOnClickListener(new HeartRateResetClickListener(HeartRatePairing_Activity.this));
        completedPercentageView=findViewById(R.id.completedPercentage_View);
        counterCompletedPercentageView=findViewById(R.id.counterCompletedPercentage_View);

        //Setup recyclerview managing the list of discovered devices
        RecyclerView devicesRecyclerView=(RecyclerView) findViewById(R.id.devices_RecyclerView);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 1 is DividerItemDecoration.VERTICAL, which matches the vertical LinearLayoutManager
        // above.
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(this, 1);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        devicesRecyclerView.addItemDecoration(dividerItemDecoration);
        devicesAdapter=new DeviceListAdapter(this);
        devicesRecyclerView.setAdapter(devicesAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runtime permissions exist from API 23, and Bluetooth discovery needs fine location
        // there. Older versions grant the permission at install, so they start at once.
        if (Build.VERSION.SDK_INT>=23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_DENIED) {
                // Nothing starts here. The answer arrives later in onRequestPermissionsResult
                // under request code 1.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
            else {
                checkBluetoothAndStart(true);
            }
        }
        else {
            checkBluetoothAndStart(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the screen pauses, and a new one is built on the next
        // permission denial.
        if (dialog!=null) {
            dialog.dismissSafely();
            dialog=null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        lookingForDevicesLayout.setVisibility(View.GONE);
        if (handler!=null) {
            // Removing every pending callback stops the animation loop. Nulling the field matches
            // checkBluetoothAndStart creating a new handler on the next ready start.
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }
        // Unhooks this activity from manager callbacks; register in checkBluetoothAndStart adds it
        // again on the next start.
        BluetoothSensorManager.removeListener(this, this);
    }

    public final void animateRefresh() {
        // The angle is elapsed milliseconds divided by 10. For example, 1.8 s elapsed gives 180
        // degrees, so the icon makes one full turn every 3.6 s.
        long timePassed=System.currentTimeMillis()-rotationStartTime;
        float rotation=((float) timePassed)/10;
        refreshImageView.setRotation(rotation);

        // Posts again after 33 ms (1000/30 in integer arithmetic), about 30 frames a second,
        // through a runnable that holds this activity.
        handler.postDelayed(new HeartRateResetRunnable(HeartRatePairing_Activity.this), (int) (1000/30));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a non-empty result is handled; an interrupted request delivers
        // empty arrays and does nothing.
        if (requestCode==1 && grantResults.length>0) { //User answered permission request
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED) { //Permission granted
                checkBluetoothAndStart(true);
            }
            else if (grantResults[0]==PackageManager.PERMISSION_DENIED) { //Permission denied
                // Any dialog already showing is dismissed before the field is replaced.
                if (dialog!=null) dialog.dismissSafely();
                dialog=new ConfirmDialog();
                dialog.configure(getString(R.string.service_search_bluetooth_permission_title), getString(R.string.service_search_bluetooth_permission_description), getString(R.string.service_search_bluetooth_permission_yes), getString(R.string.service_search_bluetooth_permission_no), new ConfirmDialog.ConfirmListener() {

                    @Override
                    @SuppressLint("NewApi")
                    public void onConfirm() {
                        // Reached only after onStart's API 23 check has led to a permission
                        // request, so the API lint warning is suppressed.
                        HeartRatePairing_Activity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }

                    @Override
                    public void onCancel() {
                        // Declining closes the screen without starting Bluetooth.
                        HeartRatePairing_Activity.this.finish();
                    }
                });
                dialog.show(getSupportFragmentManager(), "GenericBinaryDialog");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With false, a second "off" status finishes the screen instead of asking again. Any other
        // request code or result, including a cancelled prompt, lands in the else branch.
        if (requestCode==REQUEST_ENABLE_BT && resultCode==Activity.RESULT_OK) { //Bluetooth enabled from popup
            checkBluetoothAndStart(false);
        }
        else { //Bluetooth enable rejected
            HeartRatePairing_Activity.this.finish();
        }
    }

    /**
     * The switch acts on the status returned by register. Statuses with no case do nothing and
     * leave the screen idle. showEnableDialog is true only on the first attempt.
     */
    public final void checkBluetoothAndStart(boolean showEnableDialog) {
        // register runs on every attempt, including the retry after Bluetooth is turned on. The
        // meaning of each status is taken from the case comments.
        switch(BluetoothSensorManager.getInstance().register(HeartRatePairing_Activity.this, HeartRatePairing_Activity.this)) {
            case 4:
                //Bluetooth is supported but turned off
                if (showEnableDialog) {
                    // The user's answer returns asynchronously in onActivityResult.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                }
                else {
                    HeartRatePairing_Activity.this.finish();
                }
                break;
            case 3:
                //Bluetooth is supported but low energy bluetooth is not supported
                Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_sensor_pairing_error_ble), Toast.LENGTH_LONG).show();
                HeartRatePairing_Activity.this.finish();
                break;
            case 1:
            case 5:
                //Bluetooth is ready: show the stored sensor and start looking for devices
                lookingForDevicesLayout.setVisibility(View.VISIBLE);
                showDeviceInfo(PreferenceStore.heartRateSensorName, PreferenceStore.heartRateSensorAddress);
                BluetoothSensorManager.getInstance().startDiscovery(HeartRatePairing_Activity.this);
                // The handler must exist before animateRefresh, which posts to it.
                handler=new Handler();
                // Zero point for the rotation angle, so the icon starts from 0 degrees.
                rotationStartTime=System.currentTimeMillis();
                animateRefresh();
                BluetoothSensorManager.getInstance().connectSaved(HeartRatePairing_Activity.this);
                break;
            case 2:
                //Bluetooth is supported but it's still initializing
                Toast.makeText(HeartRatePairing_Activity.this, getString(R.string.heart_sensor_pairing_error_initializing), Toast.LENGTH_LONG).show();
                HeartRatePairing_Activity.this.finish();
                break;
        }
    }

    /**
     * A null device hides the paired-device row.
     */
    public final void showPairedDevice(BluetoothDevice device) {
        if (device!=null) {
            pairedDeviceLayout.setVisibility(View.VISIBLE);
            deviceNameTextView.setText(device.getName());
            deviceMacTextView.setText(device.getAddress());
        }
        else {
            pairedDeviceLayout.setVisibility(View.GONE);
        }
    }

    public final void showDeviceInfo(String deviceName, String deviceAddress) {
        // 17 is six hex pairs plus five colons (6×2+5). A shorter or empty stored address hides
        // the row.
        if (deviceAddress.length()==17) { //MAC length
            pairedDeviceLayout.setVisibility(View.VISIBLE);
            deviceNameTextView.setText(deviceName);
            deviceMacTextView.setText(deviceAddress);
        }
        else {
            pairedDeviceLayout.setVisibility(View.GONE);
        }
    }
}
