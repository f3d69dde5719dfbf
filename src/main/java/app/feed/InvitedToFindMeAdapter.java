/*
 * RecyclerView adapter for friends already invited in FriendsFinderDialog. Each row shows a
 * FriendEntry's name and email, plus a remove layout whose click goes straight to a
 * FriendInviteRemoveListener, which moves the entry back to the dialog's friends list. The items
 * list is public and is changed in place by InviteAcceptListener and FriendInviteRemoveListener,
 * which refresh the adapter themselves.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ChartStyler;

import com.privevex.R;

import java.util.ArrayList;

public class InvitedToFindMeAdapter extends RecyclerView.Adapter<InvitedToFindMeAdapter.InvitedToFindMeViewHolder> {
    public ArrayList<FriendEntry> items;

    public InvitedToFindMeListener listener;
    public InvitedToFindMeAdapter(ArrayList<FriendEntry> items, InvitedToFindMeListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Marker type with no methods. FriendInviteRemoveListener casts the stored listener to
     * FriendsFinderDialog.InvitedFriendsListener.
     */
    public interface InvitedToFindMeListener {

    }

    @NonNull
    @Override
    public InvitedToFindMeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = ChartStyler.inflate(parent, R.layout.adapter_entry_friends_invited_to_find_me, parent, false);

        return new InvitedToFindMeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InvitedToFindMeViewHolder holder, int position) {
        final FriendEntry friendEntry = this.items.get(position);

        holder.nameText.setText(friendEntry.name);
        holder.emailText.setText(friendEntry.email);
        // Set again on every bind, so a recycled row removes the entry it currently displays.
        holder.removeLayout.setOnClickListener(new FriendInviteRemoveListener(this,friendEntry));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    public class InvitedToFindMeViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView emailText;
        public LinearLayout removeLayout;

        public InvitedToFindMeViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_TextView);
            emailText = itemView.findViewById(R.id.email_TextView);
            removeLayout = itemView.findViewById(R.id.remove_LinearLayout);
        }
    }
}
