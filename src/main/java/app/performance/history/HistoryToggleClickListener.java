/*
 * Switches the history list between normal and edit mode: the adapter flag is flipped,
 * notifyDataSetChanged makes every row bind again with the new mode, and the remove button reads
 * finish while editing and remove otherwise.
 */
package app.performance.history;

import android.view.View;

import app.feed.HistoryAdapter;

import com.privevex.R;

final class HistoryToggleClickListener implements View.OnClickListener
{
    private final HistoryFragment owner;
    
    HistoryToggleClickListener(HistoryFragment owner)
    {
        this.owner= owner;
    }
    
    @Override
    public void onClick(View v)
    {
        HistoryFragment fragment= owner;
        HistoryAdapter adapter= fragment.adapter;
        adapter.editMode= !adapter.editMode;
        adapter.notifyDataSetChanged();
        if(adapter.editMode)
            fragment.removeButton.setText(fragment.getString(R.string.history_finish));
        else
            fragment.removeButton.setText(fragment.getString(R.string.history_remove));
    }
}
