/*
 * RecyclerView adapter for sent friend invites. Each row shows only the SentInvite email, plus a
 * remove layout whose click goes through ClickThrottle to a RemoveEntryClickListener holding this
 * adapter and the invite. The adapter reads entries directly, so changes to that list show only
 * after a notify call.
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

public class SentInviteAdapter extends RecyclerView.Adapter<SentInviteAdapter.SentInviteViewHolder> {
    public ArrayList<SentInvite> entries;

    public AdapterListener listener;
    public SentInviteAdapter(ArrayList<SentInvite> entries, AdapterListener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    /**
     * Empty marker interface. The adapter stores the listener but never calls anything on it.
     */
    public interface AdapterListener {

    }

    @NonNull
    @Override
    public SentInviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = ChartStyler.inflate(parent, R.layout.adapter_entry_friend_invite_out, parent, false);

        return new SentInviteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SentInviteViewHolder holder, int position) {
        final SentInvite inviteEntry = this.entries.get(position);

        holder.emailText.setText(inviteEntry.email);

        // Rebound on every bind, so a recycled row acts on the invite it shows now.
        holder.removeLayout.setOnClickListener(new ClickThrottle(new RemoveEntryClickListener(this,inviteEntry)));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
    public class SentInviteViewHolder extends RecyclerView.ViewHolder  {
        public TextView emailText;
        public LinearLayout removeLayout;
        public SentInviteViewHolder(@NonNull View itemView) {
            super(itemView);
            emailText = itemView.findViewById(R.id.email_TextView);
            removeLayout = itemView.findViewById(R.id.remove_LinearLayout);
        }
    }
}
