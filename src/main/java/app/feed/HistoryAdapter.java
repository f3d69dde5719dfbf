/*
 * RecyclerView adapter for the history list, which mixes date separators and track entries. An
 * item with a null track is a separator and gets view type 1, any other item gets type 2, and the
 * type picks both the layout and which views the holder finds. Entry rows get a throttled
 * EventRetrieveClickListener, a delete button only in editMode and an edit button only for tracks
 * owned by currentUserId. Binding the last row asks the HistoryFragment listener to load more.
 */
package app.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.performance.history.HistoryFragment;
import app.ui.ClickThrottle;
import app.common.ChartStyler;

import java.text.DateFormat;
import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter {
    /**
     * The constructor leaves this null, so it must be set before the RecyclerView asks for the
     * item count.
     */
    public ArrayList<HistoryItem> items;

    /**
     * Locale-aware formats taken from the context, used together to show a start time as the date
     * followed by the time.
     */
    public DateFormat dateFormat;
    public DateFormat timeFormat;
    public HistoryListener listener;
    /**
     * Compared with each track's ownerId to decide whether the edit button shows; it is 0 until
     * set.
     */
    public long currentUserId;
    public boolean editMode = false;


    public HistoryAdapter(Context context, HistoryListener listener) {
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).track == null) {
            return 1;
        }

        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 1 or 2 would return null, but getItemViewType only produces those
        // two.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1 :
                holder = new HistoryViewHolder(
                        ChartStyler.inflate(parent, R.layout.adapter_entry_history_separator, parent, false),
                        viewType
                );
                break;
            case 2 :
                holder = new HistoryViewHolder(
                        ChartStyler.inflate(parent, R.layout.adapter_entry_history_element, parent, false),
                        viewType
                );
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder item = (HistoryViewHolder) holder;

        final HistoryItem historyItem = items.get(position);

        if (historyItem.track == null) { //SEPARATOR
            item.dateView.setText(historyItem.label);
        } else { //EVENT
            item.rootLayout.setOnClickListener(new ClickThrottle(new EventRetrieveClickListener(this, historyItem)));

            item.eventNameView.setText(historyItem.track.label);
            // track.time is treated as seconds and scaled to milliseconds with a long multiply,
            // for example 90 becomes 90000, so large values cannot overflow an int.
            item.startTimeView.setText(dateFormat.format(historyItem.track.time * 1000L) + " " + timeFormat.format(historyItem.track.time * 1000L));

            // Both branches set visibility and listener so a recycled holder never keeps the
            // previous row's buttons.
            if (editMode) {
                item.removeButton.setVisibility(View.VISIBLE);
                item.removeButton.setOnClickListener(new ClickThrottle(new EventDeleteClickListener(this, historyItem)));
            } else {
                item.removeButton.setVisibility(View.GONE);
                item.removeButton.setOnClickListener(null);
            }

            if (historyItem.track.ownerId == currentUserId) {
                item.editButton.setVisibility(View.VISIBLE);
                item.editButton.setOnClickListener(new EditNameClick(this, historyItem));
            } else {
                item.editButton.setVisibility(View.GONE);
                item.editButton.setOnClickListener(null);
            }
        }

        // This runs whenever the last position is bound, including rebinds, so loadEntries can be
        // asked more than once for the same end of the list.
        if (position + 1 == items.size()) {
            ((HistoryFragment) listener).loadEntries();
        }
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rootLayout;
        public TextView eventNameView;
        public TextView startTimeView;
        public LinearLayout removeButton;
        public RelativeLayout editButton;

        public TextView dateView;

        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);

            // Only the chosen layout's views are looked up and the rest stay null, so binding may
            // touch only the fields for the row's type.
            switch (viewType) {
                case 1 :
                    dateView = (TextView) itemView.findViewById(R.id.date_TextView);
                    break;
                case 2 :
                    rootLayout = (LinearLayout) itemView.findViewById(R.id.root_LinearLayout);
                    eventNameView = (TextView) itemView.findViewById(R.id.eventName_TextView);
                    startTimeView = (TextView) itemView.findViewById(R.id.startTime_TextView);
                    removeButton = (LinearLayout) itemView.findViewById(R.id.remove_LinearLayout);
                    editButton = (RelativeLayout) itemView.findViewById(R.id.edit_RelativeLayout);
                    break;
            }
        }
    }

    public interface HistoryListener {

    }
}
