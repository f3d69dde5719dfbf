/*
 * Pages a list of tracks into a RecyclerView, using a client or owner layout chosen by mode. Each
 * row shows the name and a stats line of distance, ascent and descent, plus three throttled
 * buttons wired to per-track click listeners. When the last loaded row is bound and loading is
 * true, the listener is asked for the next page, and its return value decides whether later pages
 * are requested.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;
import app.ui.ClickThrottle;

import com.privevex.R;

import java.util.ArrayList;

public class TrackAdapter
        extends RecyclerView.Adapter {

    public Listener listener;

    public ArrayList<Track> tracks;
    /**
     * 1 inflates the client layout and toggles the race and track icons; 2 inflates the owner
     * layout.
     */
    public int mode;

    /**
     * Set true by onCreateViewHolder and replaced by onLoadMore's result; while false, reaching
     * the end asks for nothing.
     */
    public boolean loading;

    public TrackAdapter(ArrayList<Track> tracks, int mode, Listener listener) {
        this.tracks = tracks;
        this.mode = mode;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView stats;

        public LinearLayout download;
        public LinearLayout info;
        public LinearLayout select;

        public ImageView raceIcon;
        public ImageView trackIcon;

        public ViewHolder(View a) {
            super(a);
            name = (TextView)a.findViewById(R.id.name_TextView);
            stats = (TextView)a.findViewById(R.id.stats_TextView);

            download = (LinearLayout)a.findViewById(R.id.downloadThisTrack);
            info = (LinearLayout)a.findViewById(R.id.infoThisTrack);
            select = (LinearLayout)a.findViewById(R.id.selectThisTrack);

            raceIcon = (ImageView)a.findViewById(R.id.isRace_ImageView);
            trackIcon = (ImageView)a.findViewById(R.id.isTrack_ImageView);

        }

    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder vh = (ViewHolder)holder;

        Track track = tracks.get(position);

        vh.name.setText(track.name);

        String vd;
        // Distance 12400 with ascent 300 and descent 0 gives "12km  ▲300m"; distance 850 with
        // ascent 0 and descent 40 gives "850m  ▼40m". Rounding an int leaves it unchanged before
        // dividing.
        if (track.distance >= 1000) {
            float dkm = Math.round(track.distance) / 1000f;
            vd = String.format("%.0fkm", dkm);
        } else {
            vd = String.format("%dm", track.distance);
        }
        String info;
        if (track.ascent > 0) {
            info = ChartStyler.builderOf(vd).append(String.format("  ▲%dm", track.ascent)).toString();
        } else {
            info = vd;
        }
        if (track.descent > 0) {
            info = ChartStyler.builderOf(info).append(String.format("  ▼%dm", track.descent)).toString();
        }
        vh.stats.setText(info);

        // In mode 1 exactly one icon is visible, and both are set on every bind so a recycled row
        // doesn't keep the previous track's icon.
        if (mode == 1) {
            if (track.isRace) {
                vh.raceIcon.setVisibility(View.VISIBLE);
                vh.trackIcon.setVisibility(View.GONE);

            } else {
                vh.raceIcon.setVisibility(View.GONE);
                vh.trackIcon.setVisibility(View.VISIBLE);
            }
        }

        // Each listener captures the track bound now, so all three are replaced on every bind;
        // info reaches listener.onInfo through PointClickListener.
        vh.download.setOnClickListener(new ClickThrottle(new ItemActionClick(this, track)));
        vh.info.setOnClickListener(new ClickThrottle(new PointClickListener(this, track)));
        vh.select.setOnClickListener(new ClickThrottle(new ItemDeleteClick(this, track)));

        // asks for the next page of ten when the last loaded item is shown
        if (position == tracks.size() - 1 && loading) {
            // With 20 tracks loaded, binding position 19 asks for page 2; a false return stops
            // further requests.
            loading = listener.onLoadMore((position + 1) / 10);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mode decides the layout: 1 gives the client layout and 2 the owner layout.
        View a = null;
        if (mode == 1) {
            a = ChartStyler.inflate(parent, R.layout.adapter_entry_track_client, parent, false);
        } else if (mode == 2) {
            a = ChartStyler.inflate(parent, R.layout.adapter_entry_track_owner, parent, false);
        }
        // Creating any holder sets loading back to true, so paging resumes even after onLoadMore
        // returned false.
        loading = true;
        return new ViewHolder(a);
    }

    public interface Listener {
        void onInfo(Track track);
        void onSelect(Track track);
        void onDownload(Track track);
        boolean onLoadMore(int page);
    }

}
