/*
 * Race list screen. races is the list the adapter shows and is carried across recreation by
 * onSaveInstanceState and onCreate. onUpdate either creates a TransferSession to load races, once
 * more than 30 seconds have passed since lastRefreshTime, or redraws the cached list. Results
 * arrive in onMessageReceived, which needs the fragment registered with UdpClient between onResume
 * and onPause; a message with what 25 stores the received list, resets lastRefreshTime and shows
 * or hides the empty-list text.
 */
package app.mainmenu;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.feed.RaceAdapter;
import app.feed.RaceInfo;
import app.map.BaseFragment;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;

import java.util.ArrayList;

/** Fragment that displays a list of races. */
public class RacesFragment extends BaseFragment implements MessageListener
{
    public RaceAdapter racesAdapter;
    public TextView noRacesText;
    /**
     * Holds at most one session: onUpdate closes the old one before creating another, and onPause
     * closes it.
     */
    public TransferSession raceLoadDialog;
    public ArrayList<RaceInfo> races = new ArrayList<>();
    /**
     * Starting at 0 makes the first onUpdate load, since the current time minus 0 is far above
     * 30000 ms.
     */
    public long lastRefreshTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) races = savedInstanceState.getParcelableArrayList("races");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu_races, parent, false);
        RecyclerView recyclerView = view.findViewById(R.id.races_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter gets the current races list; whenever races is reassigned,
        // racesAdapter.races must be set again, as onUpdate and onMessageReceived do.
        racesAdapter = new RaceAdapter(races, new RacesAdapterCallback(this), new ContextProvider(this));
        recyclerView.setAdapter(racesAdapter);
        noRacesText = view.findViewById(R.id.noRaces_TextView);

        return view;
    }

    @Override
    public void onUpdate()
    {
        // Refreshed at time t, an onUpdate at t + 20 s redraws the cache and one at t + 31 s
        // reloads; a failed load also sets lastRefreshTime, so it holds off retries for 30 s as
        // well.
        if(System.currentTimeMillis() - lastRefreshTime > 30000)
        {
            if(raceLoadDialog != null)
            {
                raceLoadDialog.close();
                raceLoadDialog = null;
            }
            // The previous session, if any, is closed above before this one replaces it.
            raceLoadDialog = new TransferSession(context, getString(R.string.dialog_races), 26, 3, 1000, 1000, null, 0, true);
        }
        else // If the list was loaded recently, refresh with cached data.
        {
            racesAdapter.races = races;
            racesAdapter.notifyDataSetChanged();

            if(races.size() > 0) noRacesText.setVisibility(View.GONE);
            else noRacesText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        UdpClient.getInstance().unregister(this);
        if(raceLoadDialog != null)
        {
            raceLoadDialog.close();
            raceLoadDialog = null;
        }
    }

    @Override
    public void onMessageReceived(Message msg)
    {
        // Messages are dropped while paused is set.
        if(paused) return;

        if(msg.what == 25)
        {
            // The session is cancelled before the views change; dismissDialog follows below.
            if(raceLoadDialog != null) raceLoadDialog.cancel();
            lastRefreshTime = System.currentTimeMillis();

            // A positive arg1 marks a successful load; zero or below only shows the empty-list
            // text.
            if(msg.arg1 > 0) // If we've successfully received the race data...
            {
                races = msg.getData().getParcelableArrayList("races");
                if(races != null)
                {
                    racesAdapter.races = races;
                    racesAdapter.notifyDataSetChanged();

                    if(races.size() > 0) noRacesText.setVisibility(View.GONE);
                    else noRacesText.setVisibility(View.VISIBLE);
                }
                else
                {
                    // A missing list is replaced by an empty one so races is never null for
                    // onUpdate and onSaveInstanceState.
                    races = new ArrayList<>();
                    noRacesText.setVisibility(View.VISIBLE);
                }
            }
            else noRacesText.setVisibility(View.VISIBLE); // Show that there are no races.

            // The dialog is dismissed after the views are updated, for both success and failure.
            if(raceLoadDialog != null) raceLoadDialog.dismissDialog();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here pairs with the unregister call in onPause.
        UdpClient.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        saveInstanceState.putParcelableArrayList("races", races);
    }
}
