/*
 * Fragment that shows a feed list fetched over UdpClient. refreshFeed sends a 15-byte request
 * through a TransferSession. The reply arrives as message 66 in onMessageReceived, which parses
 * the raw bytes into FeedEntry objects, removes type 128/129 entries matched by type 3/4 entries,
 * and passes the list to FeedAdapter. onResume picks the real list, the emptyFeedItems list or the
 * notLoggedInItems list, then registers with UdpClient and TierStateManager; onPause undoes both
 * registrations.
 */
package app.mainmenu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.feed.FeedAdapter;
import app.feed.FeedEntry;
import app.feed.PrivateEvent;
import app.map.BaseFragment;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class FeedFragment extends BaseFragment implements MessageListener, TierStateManager.TierListener, FeedAdapter.FeedListener {
    public RecyclerView feedView;
    public FeedAdapter feedAdapter;
    public ArrayList<FeedEntry> feedItems;
    public ArrayList<FeedEntry> notLoggedInItems;
    public ArrayList<FeedEntry> emptyFeedItems;
    /**
     * The transfer in flight, if any. Each refreshFeed that passes its throttle closes and
     * replaces it, and onPause closes it.
     */
    public TransferSession progressTask;
    /**
     * Time of the last request sent by refreshFeed; further requests within 1000 ms of it are
     * skipped.
     */
    public long lastRefreshTime;
    /**
     * Time the last feed reply was parsed; refreshFeed sends nothing for 60000 ms after it.
     */
    public long lastFetchTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // feedItems and both timestamps survive view recreation, because they are set only the
        // first time this instance builds a view.
        if (this.feedItems == null) {
            this.feedItems = new ArrayList<>();
            this.lastRefreshTime = 0;
            this.lastFetchTime = 0;
        }

        if (this.notLoggedInItems == null) {
            this.notLoggedInItems = new ArrayList<>();
            // Single placeholder entry of type 255, built once from string resources; the type 254
            // list below is built the same way.
            this.notLoggedInItems.add(new FeedEntry(255, 0, this.getString(R.string.feedfragment_notloggedin_what), this.getString(R.string.feedfragment_notloggedin_who), 0, 0));
        }

        if (this.emptyFeedItems == null) {
            this.emptyFeedItems = new ArrayList<>();
            this.emptyFeedItems.add(new FeedEntry(254, 0, this.getString(R.string.feedfragment_emptyfeed_what), this.getString(R.string.feedfragment_emptyfeed_who), 0, 0));
        }

        View view = inflater.inflate(R.layout.fragment_main_menu_feed, container, false);
        this.feedView = view.findViewById(R.id.feed_RecyclerView);
        this.feedView.setLayoutManager(new LinearLayoutManager(this.context));
        DividerItemDecoration dividerLine = new DividerItemDecoration(this.context, 1);
        dividerLine.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        this.feedView.addItemDecoration(dividerLine);
        // The adapter is created here but attached only in onResume, which also chooses which list it
        // shows.
        this.feedAdapter = new FeedAdapter(this.context, this.feedItems, this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume registers and closes any pending transfer, so the two must stay paired.
        this.feedView.setAdapter(null);
        TierStateManager.getInstance().removeListener(this);
        UdpClient.getInstance().unregister(this);

        if (this.progressTask != null) {
            this.progressTask.close();
            this.progressTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // No tier data shows the notLoggedInItems placeholder; otherwise a non-empty feedItems is
        // shown, and an empty one is replaced by the emptyFeedItems placeholder.
        if (!TierStateManager.getInstance().hasTierData()) {
            this.feedAdapter.setEntries(this.notLoggedInItems);
        } else if (this.feedItems.size() > 0) {
            this.feedAdapter.setEntries(this.feedItems);
        } else {
            this.feedAdapter.setEntries(this.emptyFeedItems);
        }

        this.feedView.setAdapter(this.feedAdapter);
        UdpClient.getInstance().register(this);
        TierStateManager.getInstance().addListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onMessageReceived(Message message) {
        // Messages are dropped while paused is true.
        if (this.paused) return;

        // Only message 66 is handled. Each one replaces feedItems with a freshly parsed list
        // rather than appending to it.
        if (message.what == 66) {
            if (this.progressTask != null) {
                this.progressTask.cancel();
            }

            // Stamping lastFetchTime here blocks refreshFeed for the next 60000 ms.
            this.lastFetchTime = System.currentTimeMillis();

            this.feedItems = new ArrayList<>();

            byte[] data = message.getData().getByteArray("rawData");
            String[] strArr = new String[2];
            String eventName;
            long privateEventTime;
            int items = 0;
            // Records are read in sequence, with arg1 as the byte count. Each holds a 1-byte type,
            // a 4-byte date, a 1-byte name length and the name. Types 0, 1, 2, 5, 6, 132 and 133
            // add a 1-byte length and a second string. Types 1, 2, 5, 6, 131, 132 and 133 add a
            // 4-byte time. Every record ends with a 2-byte id. Example: a type 3 record with a
            // 4-byte name takes 1+4+1+4+2 = 12 bytes.
            do {
                int idx = items++;
                if (items > message.arg1) {
                    break;
                }

                int type = MapUtils.readUnsignedByte(data, idx);

                idx = items;
                // If a required field would run past arg1, parsing ends and the partial record is
                // discarded.
                if (idx + 4 > message.arg1) {
                    break;
                }

                long eventDate = MapUtils.readUnsignedIntOr(data, idx, 0);
                items += 4;
                idx = items;
                if (idx + 1 > message.arg1) {
                    break;
                }

                int length = MapUtils.readUnsignedByte(data, idx);
                items++;

                idx = items;
                if (idx + length > message.arg1) {
                    break;
                }

                eventName = MapUtils.readString(data, idx, length);
                items += length;

                strArr[0] = "";
                if (type == 0 || type == 1 || type == 2 || type == 5 || type == 6 || type == 132 || type == 133) {
                    // Optional fields that do not fit are skipped. The second string stays empty
                    // or the time stays 0, and parsing goes on with the id.
                    if (items + 1 <= message.arg1) {
                        length = MapUtils.readUnsignedByte(data, items);
                        items++;

                        if (items + length <= message.arg1) {
                            strArr[0] = MapUtils.readString(data, items, length);
                            items += length;
                        }
                    }
                }

                privateEventTime = 0;
                if (type == 1 || type == 2 || type == 5 || type == 6 || type == 131 || type == 132 || type == 133) {
                    if (items + 4 <= message.arg1) {
                        privateEventTime = MapUtils.readUnsignedIntOr(data, items, 0);
                        items += 4;
                    }
                }

                if (items + 2 > message.arg1) break;

                int typeId = MapUtils.readUnsignedShort(data, items);
                items += 2;
                this.feedItems.add(new FeedEntry(type, eventDate, eventName, strArr[0], privateEventTime, typeId));
            } while (items <= message.arg1);

            /* for each type 3/4 entry, remove the first type 128/129 entry with the same subtype */
            for (FeedEntry item : new ArrayList<>(this.feedItems)) {
                // Looping over a copy lets matches be removed from feedItems without a
                // ConcurrentModificationException. Each type 3/4 entry removes at most one match.
                if (item.type == 3 || item.type == 4) {
                    Iterator<FeedEntry> it = this.feedItems.iterator();

                    while (it.hasNext()) {
                        FeedEntry trainingItem = it.next();
                        if ((trainingItem.type == 128 || trainingItem.type == 129) && item.subtype == trainingItem.subtype) {
                            it.remove();
                            break;
                        }
                    }
                }
            }

            // A reply with no complete records shows the emptyFeedItems placeholder instead of an
            // empty list.
            if (this.feedItems.size() > 0) {
                this.feedAdapter.setEntries(this.feedItems);
            } else {
                this.feedAdapter.setEntries(this.emptyFeedItems);
            }

            if (this.progressTask != null) {
                this.progressTask.dismissDialog();
            }
        }
    }

    @Override
    public void onSessionUpdated() {
        // The current list is shown even when it is empty, before refreshFeed is tried.
        this.feedAdapter.setEntries(this.feedItems);
        this.refreshFeed();
    }

    @Override
    public void onSignedOut() {
        this.feedItems = new ArrayList<>();
        this.feedAdapter.setEntries(this.notLoggedInItems);
    }

    @Override
    public void onTierUpdated() {

    }

    @Override
    public void onUpdate() {
        this.refreshFeed();
    }

    public void openTracking(long ownerCRC, int subType, String name, String entryIcon, long eventId) {
        PrivateEvent event = new PrivateEvent(ownerCRC, subType, entryIcon, eventId, name);
        Intent i = new Intent(this.context, Tracking_Activity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // userType is 4 when the event owner's checksum equals TierStateManager's checksum, and 3
        // otherwise. The result returns under request code 10964.
        if (ownerCRC == TierStateManager.getInstance().getChecksum()) {
            i.putExtra("userType", 4);
        } else {
            i.putExtra("userType", 3);
        }
        i.putExtra("privateEvent", event);
        startActivityForResult(i, 10964);
    }

    public final void refreshFeed() {
        long time = System.currentTimeMillis();
        long timeSinceFetch = time - this.lastRefreshTime;
        // Two throttles apply: at most one request per 1000 ms, and none within 60000 ms of the
        // last parsed reply. Example: a reply parsed at t=100000 blocks calls until t=160000. Both
        // timestamps start at 0, so the first call passes.
        if (timeSinceFetch < 1000 || (time - this.lastFetchTime) < 60000) return;

        if (!TierStateManager.getInstance().hasTierData()) {
            // Without tier data, popBackStack is called and no request is sent.
            this.popBackStack();
            return;
        }

        // The time is stamped before sending, so repeat calls within 1000 ms are ignored even if
        // the transfer fails.
        this.lastRefreshTime = time;

        // Byte 0 comes from MapUtils.intToBytes(73), bytes 1 to 12 from the first 12 bytes of the
        // tier payload, byte 13 from intToBytes(0) and byte 14 from intToBytes(20). Each
        // single-byte copy takes index 0 of the converted array, and a payload shorter than 12
        // bytes makes arraycopy throw.
        byte[] data = new byte[15];
        System.arraycopy((MapUtils.intToBytes(73)), 0, data, 0, 1);
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
        System.arraycopy((MapUtils.intToBytes(0)), 0, data, 13, 1);
        System.arraycopy((MapUtils.intToBytes(20)), 0, data, 14, 1);

        // Only one session is kept: any earlier one is closed before the new one starts.
        if (this.progressTask != null) {
            this.progressTask.close();
            this.progressTask = null;
        }

        this.progressTask = new TransferSession(this.context, getString(R.string.feedfragment_getting_the_feed), data, 3, 1500, 1000, null, 0, true);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        // Throws NullPointerException if there is no fragment manager, before any transaction is built.
        Objects.requireNonNull(fragmentManager);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The last two animations play when the back stack is popped, so the slide runs in the
        // opposite direction.
        transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
        transaction.replace(R.id.fragmentPlaceholder, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
