/*
 * RecyclerView adapter listing friends, each row showing a name and email with a remove button. It
 * keeps the list it was given as its data, so that list's size is the row count, and it stores the
 * FriendRemoveListener it was given. On each bind the remove button gets a ClickThrottle wrapping
 * an EventInviteAddListener built from this adapter and the row's FriendEntry.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.ui.ClickThrottle;
import app.common.ChartStyler;

import java.util.ArrayList;

public class FriendRemoveAdapter extends RecyclerView.Adapter {
    public ArrayList<FriendEntry> items;

    public FriendRemoveListener listener;

    public FriendRemoveAdapter(ArrayList<FriendEntry> items, FriendRemoveListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        return new FriendViewHolder(ChartStyler.inflate(parent, R.layout.adapter_entry_friend_to_remove_from_event, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder item = (FriendViewHolder) holder;

        final FriendEntry friend = items.get(position);

        item.nameView.setText(friend.name);
        item.emailView.setText(friend.email);
        // A fresh listener is set on every bind, so a recycled holder's button always acts on the
        // friend it now shows.
        item.removeButton.setOnClickListener(new ClickThrottle(new EventInviteAddListener(this, friend)));
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView emailView;
        public LinearLayout removeButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_TextView);
            emailView = (TextView) itemView.findViewById(R.id.email_TextView);
            removeButton = (LinearLayout) itemView.findViewById(R.id.remove_LinearLayout);
        }
    }

    public interface FriendRemoveListener {

    }
}
