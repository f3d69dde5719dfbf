/*
 * Lists races in a RecyclerView, each row showing the name, a summary line of country, distance
 * and category, and the start date. A row tap goes through ClickThrottle to an AddRouteClick bound
 * to that race. The context holder supplies the Context used to look up category names at bind
 * time.
 */
package app.feed;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;
import app.ui.ClickThrottle;
import app.util.context.ContextHolder;

import com.privevex.R;

import java.util.ArrayList;

public class RaceAdapter
        extends RecyclerView.Adapter {

    public ArrayList<RaceInfo> races;
    public Listener listener;
    public ContextHolder contextProvider;

    public RaceAdapter(ArrayList<RaceInfo> races, Listener listener, ContextHolder contextProvider) {
        this.races = races;
        this.listener = listener;
        this.contextProvider = contextProvider;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView name;
        public TextView info;
        public TextView date;

        public ViewHolder(View a) {
            super(a);
            root = a;

            ImageView logo = (ImageView)a.findViewById(R.id.logo_ImageView);
            name = (TextView)a.findViewById(R.id.name_TextView);
            info = (TextView)a.findViewById(R.id.info_TextView);
            date = (TextView)a.findViewById(R.id.date_TextView);
        }

    }

    @Override
    public int getItemCount() {
        return races.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder vh = (ViewHolder)holder;
        RaceInfo race = races.get(position);

        vh.root.setOnClickListener(new ClickThrottle(new AddRouteClick(this, race)));
        vh.name.setText(race.name);

        // 1000 m or more is shown in whole kilometres (42195 gives "42km"), 1 to 999 stays in
        // metres (800 gives "800m"), and zero or less leaves the distance out.
        if (race.distance >= 1000) {

            String distance = String.format("%.0f", (float)race.distance / 1000f);

            // getCountry can rewrite the race's countryCode to a display name on its first call,
            // so later binds show the stored name.
            vh.info.setText(race.getCountry() + " · " + distance + "km · " + race.getCategoryName(contextProvider.getContext()));

        } else if (race.distance > 0) {

            vh.info.setText(race.getCountry() + " · " + race.distance + "m · " + race.getCategoryName(contextProvider.getContext()));

        } else {

            vh.info.setText(race.getCountry() + " · " + race.getCategoryName(contextProvider.getContext()));

        }
        // date holds seconds, while DateFormat.format takes milliseconds, hence the long
        // multiplication by 1000.
        vh.date.setText(DateFormat.format("yyyy-MM-dd HH:mm", race.date * 1000));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ChartStyler.inflate(parent, R.layout.adapter_entry_race, parent, false);
        return new ViewHolder(v);
    }

    public interface Listener {

    }

}
