/*
 * RecyclerView adapter listing friends who can be invited, each row showing a name and email with
 * an add button. It keeps the list it was given as its data and uses one layout for all rows. On
 * each bind it sets the add button to an InviteAcceptListener built from this adapter and that
 * row's FriendEntry, without a ClickThrottle around it.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.common.ChartStyler;

import java.util.ArrayList;

public class InviteFriendAdapter extends RecyclerView.Adapter {
    public ArrayList<FriendEntry> items;

    public InviteFriendListener listener;


    public InviteFriendAdapter(ArrayList<FriendEntry> items, InviteFriendListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted because every row shares one layout.
        return new InviteFriendViewHolder(ChartStyler.inflate(parent, R.layout.adapter_entry_friends_to_be_invited_to_find_me, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InviteFriendViewHolder item = (InviteFriendViewHolder) holder;

        final FriendEntry entry = items.get(position);

        item.nameView.setText(entry.name);
        item.emailView.setText(entry.email);
        // Setting a new listener on every bind keeps a recycled holder's button tied to the friend
        // it now shows.
        item.addButton.setOnClickListener(new InviteAcceptListener(this, entry));
    }

    public class InviteFriendViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView emailView;
        public LinearLayout addButton;

        public InviteFriendViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_TextView);
            emailView = (TextView) itemView.findViewById(R.id.email_TextView);
            addButton = (LinearLayout) itemView.findViewById(R.id.add_LinearLayout);
        }
    }

    public interface InviteFriendListener {

    }
}
