package app.feed;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import java.util.ArrayList;
import java.util.List;

import app.common.ChartStyler;
import app.ui.ClickThrottle;

/**
 * Adapter for Bluetooth devices
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    //region Inner classes (2)

    /**
     * Listener of the adapter
     */
    public interface Listener {
    }

    /**
     * View holder for a device entry
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        //region Fields (3)

        /**
         * Device address
         */
        public TextView addressText;
        /**
         * Pair button
         */
        public Button pairButton;
        /**
         * Device name
         */
        public TextView nameText;

        //endregion Fields

        //region Constructors (1)

        /**
         * Creates a new instance of the view holder
         *
         * @param root The root view
         */
        public DeviceViewHolder(View root) {

            super(root);

            // Views are looked up once per holder and then reused on every bind.
            nameText = (TextView) root.findViewById(R.id.deviceName_TextView);
            addressText = (TextView) root.findViewById(R.id.deviceMAC_TextView);
            pairButton = (Button) root.findViewById(R.id.pairDevice_Button);
        }

        //endregion Constructors
    }

    //endregion Inner classes

    //region Fields (2)

    /**
     * The devices to display
     */
    public List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * The adapter's listener
     */
    public Listener listener;

    //endregion Fields

    //region Constructors (1)

    /**
     * Instantiates the adapter
     *
     * @param listener The adapter's listener
     */
    public DeviceListAdapter(Listener listener) {
        // The listener is stored as given, and null is not rejected.
        this.listener = listener;
    }

    //endregion Constructors

    //region Override

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {

        // The count reads the devices list directly. Whoever changes the list must notify the
        // adapter, or the count and the shown rows drift apart.
        return devices.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final DeviceViewHolder h = holder;
        // The position must lie within devices, or get throws IndexOutOfBoundsException.
        BluetoothDevice device = devices.get(position);

        // getName can return null for a device whose name is not known.
        h.nameText.setText(device.getName());
        h.addressText.setText(device.getAddress());
        // A new throttled listener is set on every bind. This replaces the one a recycled holder
        // kept for the device it showed before.
        h.pairButton.setOnClickListener(new ClickThrottle(new BluetoothDeviceClickListener(this, device)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceListAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view is not attached to parent here, because RecyclerView adds holder views itself.
        View root = ChartStyler.inflate(parent, R.layout.adapter_entry_device, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(root);

        return holder;
    }

    //endregion Override
}
