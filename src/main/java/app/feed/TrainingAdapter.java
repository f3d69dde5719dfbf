/*
 * Shows the user's trainings in a RecyclerView. Each row has the event name, its code, and buttons
 * whose listeners depend on whether the event is public. The list is empty until setTrainings
 * swaps in a new one and refreshes. When tier data is loaded, the row whose event id equals the
 * tier checksum gets the accent background and the others the tab colour. The click listeners cast
 * the adapter's listener to TrainingFragment, so it must be one.
 */
package app.feed;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;

import com.privevex.R;

import java.util.ArrayList;

public class TrainingAdapter
        extends RecyclerView.Adapter {

    public Context context;
    public Listener listener;
    /**
     * Empty at first, so getItemCount is 0 until setTrainings supplies a list.
     */
    public ArrayList<PrivateEvent> trainings = new ArrayList<>();

    public TrainingAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout root;

        public TextView eventName;
        public TextView ownerName;

        public LinearLayout selectAthlete;
        public LinearLayout selectSpectator;
        public LinearLayout removeButton;

        public ViewHolder(View a) {
            super(a);
            root = (LinearLayout)a.findViewById(R.id.root);
            eventName = a.findViewById(R.id.eventName_TextView);
            ownerName = a.findViewById(R.id.ownerName_TextView);
            selectAthlete = (LinearLayout)a.findViewById(R.id.selectAthlete_LinearLayout);
            selectSpectator = (LinearLayout)a.findViewById(R.id.selectSpectator_LinearLayout);
            removeButton = (LinearLayout)a.findViewById(R.id.remove_LinearLayout);
        }

    }

    @Override
    public int getItemCount() {
        return trainings.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder vh = (ViewHolder)holder;

        int version = Build.VERSION.SDK_INT;

        vh.eventName.setText(trainings.get(position).eventName);
        // The ownerName view is filled with the event's code.
        vh.ownerName.setText(trainings.get(position).eventCode);

        PrivateEvent event = trainings.get(position);

        // The remove button gets the same listener type for public and private events.
        vh.removeButton.setOnClickListener(new ClickThrottle(new StartTrainingClickListener(this, event)));

        // Public rows get an athlete button (RequestClickListener) and a spectator button
        // (DeleteClickListener). Private rows hide the athlete button and give the spectator
        // button a RemoveClickListener. Visibility is set in both branches because holders are
        // recycled: a public row bound after a private one would otherwise keep its athlete button
        // hidden.
        if (event.isPublic) {
            vh.selectSpectator.setVisibility(View.VISIBLE);
            vh.selectSpectator.setOnClickListener(new ClickThrottle(new DeleteClickListener(this, event)));
            vh.selectAthlete.setVisibility(View.VISIBLE);
            vh.selectAthlete.setOnClickListener(new ClickThrottle(new RequestClickListener(this, event)));
        } else {
            vh.selectAthlete.setVisibility(View.GONE);
            vh.selectSpectator.setVisibility(View.VISIBLE);
            vh.selectSpectator.setOnClickListener(new ClickThrottle(new RemoveClickListener(this, event)));
        }

        // Accent appears only when tier data is loaded and eventId equals the checksum; every
        // other case gets tabColor, set on each bind so recycled rows drop an earlier accent.
        if (TierStateManager.getInstance().hasTierData()) {
            if (event.eventId == TierStateManager.getInstance().getChecksum()) {
                // Context.getColor exists from API 23; older versions fall back to
                // Resources.getColor.
                if (version >= 23) {
                    vh.root.setBackgroundColor(context.getColor(R.color.accent));
                } else {
                    vh.root.setBackgroundColor(context.getResources().getColor(R.color.accent));
                }
            } else {
                if (version >= 23) {
                    vh.root.setBackgroundColor(context.getColor(R.color.tabColor));
                } else {
                    vh.root.setBackgroundColor(context.getResources().getColor(R.color.tabColor));
                }
            }
        } else {
            if (version >= 23) {
                vh.root.setBackgroundColor(context.getColor(R.color.tabColor));
            } else {
                vh.root.setBackgroundColor(context.getResources().getColor(R.color.tabColor));
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ChartStyler.inflate(parent, R.layout.adapter_entry_training, parent, false);
        return new ViewHolder(v);
    }

    public void setTrainings(ArrayList<PrivateEvent> trainings) {
        // Keeps the passed list itself rather than a copy, and notifyDataSetChanged redraws every
        // row.
        this.trainings = trainings;
        notifyDataSetChanged();
    }

    public interface Listener {

    }

}
