/*
 * RecyclerView adapter for friend invites held as InviteEntry objects. Each row shows the name and
 * email and has two clickable layouts, accept and remove. Their clicks go through ClickThrottle to
 * AcceptFriendClickListener and RemoveFriendClickListener2, each given this adapter and the row's
 * entry. The whole list can be swapped at once with setEntries.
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

public class FriendInviteAdapter extends RecyclerView.Adapter<FriendInviteAdapter.InviteViewHolder> {
    public ArrayList<InviteEntry> entries;

    public InviteListener listener;
    public FriendInviteAdapter(ArrayList<InviteEntry> entries, InviteListener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws every row. Nothing from the old list is carried over
     * into the new one.
     */
    public void setEntries(ArrayList<InviteEntry> newEntries)
    {
        entries = newEntries;
        notifyDataSetChanged();
    }

    public interface InviteListener {

    }

    @NonNull
    @Override
    public  InviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = ChartStyler.inflate(parent, R.layout.adapter_entry_friend_invite_in, parent, false);

        return new InviteViewHolder(view);
    }

    /**
     * Listeners are set again on every bind, because a recycled holder would otherwise keep the
     * listener of an earlier entry.
     */
    @Override
    public void onBindViewHolder(@NonNull InviteViewHolder holder, int position) {
        final InviteEntry inviteEntry = this.entries.get(position);

        holder.nameText.setText(inviteEntry.name);
        holder.emailText.setText(inviteEntry.email);
        holder.acceptLayout.setOnClickListener(new ClickThrottle(new AcceptFriendClickListener(this,inviteEntry)));
        holder.removeLayout.setOnClickListener(new ClickThrottle(new RemoveFriendClickListener2(this,inviteEntry)));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
    /**
     * The four views are looked up once when the holder is built, so binding only has to set text
     * and listeners.
     */
    public class InviteViewHolder extends RecyclerView.ViewHolder  {
        public TextView nameText;
        public TextView emailText;
        public LinearLayout acceptLayout;
        public LinearLayout removeLayout;
        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_TextView);
            emailText = itemView.findViewById(R.id.email_TextView);
            acceptLayout = itemView.findViewById(R.id.accept_LinearLayout);
            removeLayout = itemView.findViewById(R.id.remove_LinearLayout);
        }
    }
}
