/*
 * Fills a RecyclerView with FriendEntry rows showing name and email. When removable is true, each
 * row also shows a remove control whose clicks pass through ClickThrottle to a
 * RemoveFriendClickListener built from this adapter and the entry; otherwise the control is
 * hidden. The entries list is the caller's own object, held by reference.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.ui.ClickThrottle;

import java.util.ArrayList;

public class FriendListAdapter extends RecyclerView.Adapter {

    /**
     * Read on every bind, so after changing it the rows must be rebound to show or hide the remove
     * control.
     */
    public boolean removable = false;
    public FriendListListener listener;
    public ArrayList<FriendEntry> entries;

    public FriendListAdapter(ArrayList<FriendEntry> items, FriendListListener parent) {

        entries = items;
        listener = parent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_entry_friend, parent, false);
        return new FriendViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder h = (FriendViewHolder) holder;
        FriendEntry r = entries.get(position);

        h.nameView.setText(r.name);
        h.emailView.setText(r.email);

        if (removable) {
            h.removeButton.setVisibility(View.VISIBLE);
            h.removeButton.setOnClickListener(new ClickThrottle(new RemoveFriendClickListener(this, r)));

        } else {
            h.removeButton.setVisibility(View.GONE);
            // Clearing matters because holders are recycled: a row bound earlier in removable mode
            // would otherwise keep a listener for another entry.
            h.removeButton.setOnClickListener(null);
        }

    }

    @Override
    public int getItemCount() {
        return entries.size();
    }


    public class FriendViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout removeButton;
        public TextView nameView;
        public TextView emailView;


        public FriendViewHolder(View itemView) {
            super(itemView);

            removeButton = (LinearLayout) itemView.findViewById(R.id.remove_LinearLayout);
            nameView = (TextView) itemView.findViewById(R.id.name_TextView);
            emailView = (TextView) itemView.findViewById(R.id.email_TextView);
        }
    }


    public interface FriendListListener {
    }

}
