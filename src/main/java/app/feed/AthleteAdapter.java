/*
 * Shows a searchable list of athletes in a RecyclerView. athletes keeps the full list, and
 * filtered holds the rows actually displayed, which filter rebuilds from athletes. Each row shows
 * a name built from the athlete's first and last names, or the code when both are empty, coloured
 * by whether the athlete is initialized. A row tap goes through ClickThrottle to an
 * ItemClickListener bound to that athlete.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;
import app.ride.RideSnapshot;
import app.ui.ClickThrottle;

import com.privevex.R;

import java.util.ArrayList;

public class AthleteAdapter
        extends RecyclerView.Adapter {

    public Listener listener;

    public ArrayList<RideSnapshot> athletes;
    /**
     * Starts as a copy of athletes, so every row shows before any filter call; getItemCount and
     * binding read only this list.
     */
    public ArrayList<RideSnapshot> filtered = new ArrayList<>();

    /**
     * The last text passed to filter, kept as "" after an empty query.
     */
    public String query = "";
    /**
     * True only while a non-empty query narrows the list.
     */
    public boolean filtering = false;

    public AthleteAdapter(ArrayList<RideSnapshot> athletes, Listener listener) {
        this.athletes = athletes;
        this.filtered.addAll(athletes);
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout root;
        public TextView name;

        public ViewHolder(View a) {
            super(a);
            root = (LinearLayout)a.findViewById(R.id.root);
            name = a.findViewById(R.id.name_TextView);
        }

    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder)holder;
        RideSnapshot athlete = filtered.get(position);
        vh.root.setOnClickListener(new ClickThrottle(new ItemClickListener(this, athlete)));
        // Builds "first - last": firstName "Anna" with lastName "Berg" gives "Anna - Berg", and
        // lastName alone gives "Berg", since the separator is added only when name already has
        // text.
        String name = "";
        if (!athlete.firstName.isEmpty()) {
            StringBuilder builder = ChartStyler.builderOf(name).append(athlete.firstName);
            name = builder.toString();
        }
        if (!athlete.lastName.isEmpty()) {
            if (!name.isEmpty()) name = ChartStyler.concat(name, " - ");
            StringBuilder builder2 = ChartStyler.builderOf(name).append(athlete.lastName);
            name = builder2.toString();
        }
        // without a name the athlete's code is shown
        if (name.isEmpty()) {
            name = String.format("(%d)", athlete.code);
        }
        vh.name.setText(name);
        // Both branches set a colour because holders are reused; otherwise a recycled row would
        // keep the previous athlete's colour.
        if (athlete.initialized) {
            vh.name.setTextColor(vh.itemView.getResources().getColor(R.color.white));
        } else {
            vh.name.setTextColor(vh.itemView.getResources().getColor(R.color.discreet));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ChartStyler.inflate(parent, R.layout.adapter_entry_athlete, parent, false);
        return new ViewHolder(v);
    }

    public void filter(String query) {
        this.query = query;
        // An empty query restores the full list and clears the filtering flag.
        if (query.isEmpty()) {
            this.query = "";
            filtered.clear();
            filtered.addAll(athletes);
            notifyDataSetChanged();
            filtering = false;
            return;
        }
        // Matching is a case-insensitive substring test on last or first name, so "ber" keeps both
        // "Berg" and "Bertha"; lowercasing uses the default locale.
        String lookup = query.toLowerCase();
        filtered.clear();
        for (RideSnapshot a : athletes) {
            if (a.lastName.toLowerCase().contains(lookup) ||
                    a.firstName.toLowerCase().contains(lookup)) {
                filtered.add(a);
            }
        }
        notifyDataSetChanged();
        filtering = true;
    }

    public interface Listener {
        void onAthleteSelected(RideSnapshot athlete);
    }

}
