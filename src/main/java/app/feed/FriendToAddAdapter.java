/*
 * RecyclerView adapter for friends who can still be added to an event. Each row shows a
 * FriendEntry's name and email, plus an add layout whose click passes through ClickThrottle to a
 * MoveEntryClickListener holding this adapter and the entry. The items list is public and is
 * edited in place by other classes, which then call notifyDataSetChanged themselves.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;
import app.ui.ClickThrottle;

import com.privevex.R;

import java.util.ArrayList;

public class FriendToAddAdapter extends RecyclerView.Adapter<FriendToAddAdapter.FriendToAddViewHolder>{
    public ArrayList<FriendEntry> items;

    public FriendListListener listener;

    public FriendToAddAdapter(ArrayList<FriendEntry> items, FriendListListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Callback for list changes. The adapter itself never calls onFriendsChanged.
     */
    public interface FriendListListener {
        void onFriendsChanged();
    }

    @NonNull
    @Override
    public FriendToAddViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = ChartStyler.inflate(parent, R.layout.adapter_entry_friend_to_add_to_event, parent, false);

        return new FriendToAddViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendToAddViewHolder holder, int position) {
        final FriendEntry friendEntry = this.items.get(position);

        holder.nameText.setText(friendEntry.name);
        holder.emailText.setText(friendEntry.email);
        // A new listener is built on each bind, so a recycled row acts on the entry it now shows.
        holder.addLayout.setOnClickListener(new ClickThrottle(new MoveEntryClickListener(this,friendEntry)));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    public class FriendToAddViewHolder extends RecyclerView.ViewHolder  {
        public TextView  nameText;
        public TextView emailText;
        public LinearLayout addLayout;

        public FriendToAddViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_TextView);
            emailText = itemView.findViewById(R.id.email_TextView);
            addLayout = itemView.findViewById(R.id.add_LinearLayout);
        }
    }
}
