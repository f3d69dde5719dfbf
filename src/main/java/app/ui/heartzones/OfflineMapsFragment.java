/*
 * Screen that lists the offline map regions and shows how many tiles were used and how much
 * storage they take. onResume registers for device messages, refreshes both labels and starts one
 * region listing. onUpdate sends a used-tiles request built from the tier payload.
 * onMessageReceived takes the reply, stores the count, redraws the tiles label and closes the
 * request dialog. onPause unregisters and closes the request.
 */
package app.ui.heartzones;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.feed.OfflineItem;
import app.feed.OfflineTracksAdapter;
import app.map.BaseFragment;
import app.map2.RegionRefreshCallback;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;
import app.udp.callback.MessageListener;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.privevex.R;

import java.util.ArrayList;

public class OfflineMapsFragment extends BaseFragment implements MessageListener {

    /**
     * Label that shows used tiles, as a percentage when a limit is known.
     */
    public TextView monthlyTilesCountView;

    public TextView tilesSizeView;

    public OfflineTracksAdapter tracksAdapter;

    /**
     * Backing list for the adapter; it is cleared before each region listing starts.
     */
    public ArrayList<OfflineItem> tracks;

    /**
     * Set before the first region listing starts, so that listing runs once per fragment instance.
     */
    public boolean tracksLoading = false;

    /**
     * A value of -1 means unknown: a negative tilesUsed is shown as 0 and a negative storageBytes
     * as "?".
     */
    public long storageBytes = -1, tilesUsed = -1, tilesLimit = -1;

    /**
     * At most one tile request is kept; a new one closes the previous request first.
     */
    public TransferSession tileRequest;

    public OfflineMapsFragment() {
        this.tracks = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_menu_tracks_offline_maps, container, false);
        // ClickThrottle wraps the add button's listener.
        v.findViewById(R.id.addOffline_Button).setOnClickListener(new ClickThrottle(new OpenMenuClickListener(this)));

        monthlyTilesCountView = v.findViewById(R.id.monthlyTilesCount_TextView);
        tilesSizeView = v.findViewById(R.id.tilesSize_TextView);

        RecyclerView tracksView = v.findViewById(R.id.tracks_RecyclerView);
        tracksView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        tracksView.addItemDecoration(divider);
        // The adapter gets a listener tied to this fragment so row events can reach it.
        tracksAdapter = new OfflineTracksAdapter(tracks, new MainMenuFragmentListener(this) {
        });

        tracksView.setAdapter(tracksAdapter);

        return v;
    }

    @Override
    public void onUpdate() {
        if (TierStateManager.getInstance().hasTierData()) {
            // tilesLimit comes from getTierDurationMillis; any value of 0 or less makes the tiles
            // label skip the percentage.
            tilesLimit = TierState.getInstance().getTierDurationMillis();
            if (TierStateManager.getInstance().hasTierData()) {
                byte[] data = new byte[1 + 12];
                data[0] = MapUtils.intToBytes(83)[0];
                // The packet is 13 bytes: a leading byte then the first 12 bytes of the tier
                // payload, which must be at least 12 bytes long or arraycopy throws.
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);

                if (tileRequest != null) {
                    tileRequest.close();
                    tileRequest = null;
                }
                // Failures are reported through OfflineRequestFailedListener.
                tileRequest = new TransferSession(context, getString(R.string.fragment_main_menu_search_tracks_request_used_tiles_requesting),
                        data, 3, 1000, 1000, new OfflineRequestFailedListener(this), 0, true);
            }
        }
    }

    // Stops listening for device messages and drops the pending tile request
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here matches the register call in onResume, so messages stop while paused.
        UdpClient.getInstance().unregister(this);
        if (tileRequest != null) {
            tileRequest.close();
            tileRequest = null;
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            // Only message 77 is handled; its arg1 carries the used tile count.
            case 77:
                if (tileRequest != null) {
                    // The request is cancelled before the count is stored, and its dialog is
                    // dismissed after the label update.
                    tileRequest.cancel();
                }

                tilesUsed = msg.arg1;

                // tilesUsed is always stored. The tiles label is redrawn only when paused is
                // false.
                if (!paused) {
                    updateUsageLabels(true, false);
                }

                if (tileRequest != null) {
                    tileRequest.dismissDialog();
                }

                break;
        }
    }

    // Starts listening for device messages and loads the offline regions once; leaves without tier data
    @Override
    public void onResume() {
        super.onResume();

        if (TierStateManager.getInstance().hasTierData()) {
            // Registration happens only with tier data; without it the screen pops itself off the
            // back stack.
            UdpClient.getInstance().register(this);

            // Both labels are drawn at once, showing the stored values or the 0 and "?"
            // placeholders.
            updateUsageLabels(true, true);

            // Load offline regions
            if (!tracksLoading) {
                // Nothing in this class clears tracksLoading, so later onResume calls keep the list
                // already loaded.
                tracksLoading = true;
                tracks.clear();
                OfflineManager.getInstance(context).listOfflineRegions(new RegionRefreshCallback(new OfflineMapsLoadListener(this)));
            }
        } else {
            popBackStack();
        }
    }

    /**
     * Each flag picks one label to refresh. For example, tilesUsed 50 and tilesLimit 200 give 50,
     * 200 and 25.0 percent, while a limit of 0 shows only the count.
     */
    public final void updateUsageLabels(boolean updateTilesLabel, boolean updateUsedLabel) {
        // Update used tiles count
        if (updateTilesLabel) {
            if (tilesUsed >= 0) {
                if (tilesLimit > 0) {
                    monthlyTilesCountView.setText(getString(R.string.fragment_main_menu_tracks_offline_tracks_tiles_used_1, tilesUsed, tilesLimit,
                            ((float) tilesUsed / (float) tilesLimit) * 100F));
                } else {
                    monthlyTilesCountView.setText(getString(R.string.fragment_main_menu_tracks_offline_tracks_tiles_used_2, tilesUsed));
                }
            } else {
                monthlyTilesCountView.setText(getString(R.string.fragment_main_menu_tracks_offline_tracks_tiles_used_2, 0));
            }
        }

        // Update storage usage label
        if (updateUsedLabel) {
            if (storageBytes >= 0) {
                tilesSizeView.setText(getString(R.string.fragment_main_menu_tracks_offline_tracks_storage_used, MapUtils.formatBytes(storageBytes)));
            } else {
                tilesSizeView.setText(getString(R.string.fragment_main_menu_tracks_offline_tracks_storage_used, "?"));
            }
        }
    }

    /**
     * Listener of the offline tracks adapter: the row click handlers reach this fragment through
     * it.
     */
    public static class MainMenuFragmentListener implements OfflineTracksAdapter.OfflineTracksListener {
        /**
         * Fragment that the adapter's row events are passed to.
         */
        public final OfflineMapsFragment fragment;

        public MainMenuFragmentListener(OfflineMapsFragment fragment) {
            this.fragment = fragment;
        }
    }
}
