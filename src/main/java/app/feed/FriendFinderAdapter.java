/*
 * Fills a RecyclerView with PositionRecord rows, showing each record's deviceId and giving the row
 * a ToggleClickListener built from this adapter and that record. The adapter keeps the caller's
 * list object and listener, so the row count is always the list's current size.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.ride.PositionRecord;

import java.util.ArrayList;

public class FriendFinderAdapter extends RecyclerView.Adapter {


    public FriendFinderListener listener;
    public ArrayList<PositionRecord> friends;

    public FriendFinderAdapter(
            ArrayList<PositionRecord> items, FriendFinderListener parent) {

        friends = items;
        listener = parent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_entry_friend_finder, parent, false);
        return new FinderViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FinderViewHolder h = (FinderViewHolder) holder;
        PositionRecord r = friends.get(position);
        // A new listener is set on every bind, so a recycled row never keeps the record of its
        // previous position.
        h.root.setOnClickListener(new ToggleClickListener(this, r));

        h.nameView.setText(r.deviceId);
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so changes to it appear only after the RecyclerView is
        // notified.
        return friends.size();
    }


    public class FinderViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout root;
        public TextView nameView;


        public FinderViewHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.root);
            nameView = (TextView) itemView.findViewById(R.id.name_TextView);
        }
    }


    public interface FriendFinderListener {

        public boolean isSelectionEnabled();

        public void onFriendSelected(PositionRecord item);

    }

}
