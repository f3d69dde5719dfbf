/*
 * RecyclerView adapter for saved offline tracks and races. Each row shows the name, a stats line
 * built from distance, ascent and descent, a race or track icon, and the tile count and storage
 * used. Its three buttons get ClickThrottle-wrapped handlers built from this adapter and the row's
 * OfflineItem: info uses TrackInfoClick, remove uses OfflineDownloadClick and select uses
 * OfflineTrackClick.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.codec.MapUtils;
import app.ui.ClickThrottle;
import app.common.ChartStyler;

import java.util.ArrayList;

public class OfflineTracksAdapter extends RecyclerView.Adapter {
    public ArrayList<OfflineItem> items;

    /**
     * All three row click handlers cast this to MainMenuFragmentListener, so it must be that type
     * for info, remove and select to work.
     */
    public OfflineTracksListener listener;

    public OfflineTracksAdapter(ArrayList<OfflineItem> items, OfflineTracksListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OfflineTrackViewHolder(ChartStyler.inflate(parent, R.layout.adapter_entry_offline_track, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OfflineTrackViewHolder item = (OfflineTrackViewHolder) holder;

        OfflineItem entryItem = items.get(position);
        item.nameView.setText(entryItem.offlineTrack.name);

        String stats_text;
        // Distances of 1000 or more show as whole kilometres rounded by %.0f, so 1499 gives "1km"
        // and 1500 gives "2km"; smaller ones show as whole metres, so 850 gives "850m".
        if (entryItem.offlineTrack.distance >= 1000) {
            stats_text = String.format("%.0fkm", entryItem.offlineTrack.distance / 1_000.0f);
        } else {
            stats_text = String.format((String) "%dm", (Object[]) new Object[]{Integer.valueOf(entryItem.offlineTrack.distance)});
        }
        // Ascent and descent are appended only when positive, marked with up and down triangles;
        // for example 12400 m with ascent 300 and descent 0 gives "12km  ▲300m".
        if (entryItem.offlineTrack.ascent > 0) {
            stats_text = ChartStyler.builderOf(stats_text).append(String.format("  \u25b2%dm", entryItem.offlineTrack.ascent)).toString();
        }
        if (entryItem.offlineTrack.descent > 0) {
            stats_text = ChartStyler.builderOf(stats_text).append(String.format("  \u25bc%dm", entryItem.offlineTrack.descent)).toString();
        }
        item.statsView.setText(stats_text);

        // Exactly one of the two icons is visible, chosen by isRace; both are set on every bind
        // because holders are recycled.
        if (entryItem.offlineTrack.isRace) {
            item.raceIcon.setVisibility(View.VISIBLE);
            item.trackIcon.setVisibility(View.GONE);
        } else {
            item.raceIcon.setVisibility(View.GONE);
            item.trackIcon.setVisibility(View.VISIBLE);
        }

        item.infoButton.setOnClickListener(new ClickThrottle(new TrackInfoClick(this, entryItem)));
        item.removeButton.setOnClickListener(new ClickThrottle(new OfflineDownloadClick(this, entryItem)));
        item.selectButton.setOnClickListener(new ClickThrottle(new OfflineTrackClick(this, entryItem)));

        // tilesCount is appended as a plain number, while tilesSize goes through
        // MapUtils.formatBytes.
        item.tilesCountView.setText(ChartStyler.builderOf("Used tiles: ").append(entryItem.tilesCount).toString());
        item.tilesSizeView.setText(ChartStyler.builderOf("Used storage: ").append(MapUtils.formatBytes(entryItem.tilesSize)).toString());
    }

    public static class OfflineTrackViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView statsView;
        public LinearLayout removeButton;
        public LinearLayout infoButton;
        public LinearLayout selectButton;

        public ImageView raceIcon;
        public ImageView trackIcon;

        public TextView tilesCountView;
        public TextView tilesSizeView;

        public OfflineTrackViewHolder(View itemView) {
            super(itemView);

            this.nameView = (TextView) itemView.findViewById(R.id.name_TextView);
            this.statsView = (TextView) itemView.findViewById(R.id.stats_TextView);
            this.removeButton = (LinearLayout) itemView.findViewById(R.id.removeThisTrack);
            this.infoButton = (LinearLayout) itemView.findViewById(R.id.infoThisTrack);
            this.selectButton = (LinearLayout) itemView.findViewById(R.id.selectThisTrack);

            this.raceIcon = (ImageView) itemView.findViewById(R.id.isRace_ImageView);
            this.trackIcon = (ImageView) itemView.findViewById(R.id.isTrack_ImageView);

            this.tilesCountView = (TextView) itemView.findViewById(R.id.tilesCount_TextView);
            this.tilesSizeView = (TextView) itemView.findViewById(R.id.tilesSize_TextView);
        }
    }

    public interface OfflineTracksListener {
    }
}
