/*
 * Keeps the friends screen current through UDP requests and replies. onUpdate, fetchFriendList and
 * case 21 each hand a 13-byte packet to a TransferSession stored in pendingTask, closing any
 * earlier one first so at most one is kept. Replies reach onMessageReceived only between onResume
 * and onPause, while the screen is registered with UdpClient. Each handled case cancels the
 * pending session and dismisses its dialog; between these, cases 15, 19, 20, 22 and 23 update
 * lists and views, and cases 21 and 22 may start a new request. TrackingState.friends and
 * incomingRequestCount are static state, while incomingRequests belongs to this screen.
 */
package com.privevex.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.common.ChartStyler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.codec.MapUtils;
import app.activities.handlers.FriendsRetrieveTimeoutListener;
import app.activities.handlers.FriendsRetrieveTimeoutHandler;
import app.activities.handlers.FriendsToggleClickListener;
import app.activities.handlers.InviteFriendsClickListener;
import app.activities.handlers.PausableActivity;
import app.dialog.ConfirmDialog;
import app.dialog.InviteFriendDialog;
import app.feed.FriendEntry;
import app.feed.FriendInviteAdapter;
import app.feed.FriendListAdapter;
import app.feed.InviteEntry;
import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.udp.callback.MessageListener;
import app.device.packet.UdpClient;

import com.privevex.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Friends screen. It shows the shared TrackingState.friends list and this screen's incoming
 * requests. Both are updated from UDP messages, keyed by their what code.
 */
public class Friends_Activity extends PausableActivity implements MessageListener, FriendListAdapter.FriendListListener, FriendInviteAdapter.InviteListener {
    /**
     * Shown or hidden only through updateIncomingVisibility.
     */
    public LinearLayout incomingRequestsLayout;
    /**
     * Made visible when TrackingState.friends is empty after cases 22 and 23, and hidden after an
     * accepted request.
     */
    public TextView noFriendsView;
    /**
     * Dismissed and cleared in onPause.
     */
    public InviteFriendDialog requestDialog;
    /**
     * Reads TrackingState.friends directly, so edits to that list need a notifyDataSetChanged
     * call.
     */
    public FriendListAdapter friendsAdapter;
    public FriendInviteAdapter requestsAdapter;
    /**
     * The one session this screen keeps; cancelled when a reply arrives, closed before being
     * replaced or on pause.
     */
    public TransferSession pendingTask;
    /**
     * Replaced by a new list on message 15 and edited in place by messages 19 and 20.
     */
    public ArrayList<InviteEntry> incomingRequests;
    public ConfirmDialog confirmDialog;
    public Toolbar toolbar;
    public static final int NONE = 0;

    /**
     * The list is created here so the requests adapter and the iterators in cases 19 and 20 have a
     * list before any message 15 arrives.
     */
    public Friends_Activity() {
        this.incomingRequests = new ArrayList<>();
        // Null until the first request, which cancelPendingTask and the message cases check for.
        this.pendingTask = null;
    }

    /**
     * Closing and clearing the field lets callers start a new session without the old one staying
     * open; with a null field it does nothing.
     */
    public final void cancelPendingTask() {
        if (this.pendingTask != null) {
            this.pendingTask.close();
            this.pendingTask = null;
        }
    }

    /**
     * Same close-and-clear pattern for confirmDialog; with no dialog it does nothing.
     */
    public final void dismissConfirmDialog() {
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
    }

    /**
     * Sends a 13-byte packet: byte 0 from MapUtils.intToBytes(16), then 12 bytes of tier payload. If tier data
     * is gone, the screen finishes instead.
     */
    public final void fetchFriendList() {
        if (!TierStateManager.getInstance().hasTierData()) {
            this.finish();
        } else {
            byte[] payload = new byte[13];
            payload[0] = MapUtils.intToBytes(16)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
            this.cancelPendingTask();
            // Uses an empty text and no listener, unlike the sessions started in case 21 and
            // onUpdate.
            this.pendingTask = new TransferSession(this, "", payload, 3, 2000L, 1000L, null, 0, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_friends);
        this.incomingRequestsLayout = this.findViewById(R.id.incomingFriendRequests_LinearLayout);
        this.noFriendsView = this.findViewById(R.id.noFriends_TextView);
        this.toolbar = this.findViewById(R.id.toolbar);

        this.setSupportActionBar(this.toolbar);
        // The custom title view added below replaces the built-in title, and no up arrow is shown.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        Button toggleButton = new Button(this, null, R.style.toolbarButton);
        SpannableStringBuilder toggleString = new SpannableStringBuilder(" ");

        // If loading or tinting the icon throws, the error goes to Crashlytics and the button
        // keeps its plain space text, but it still gets its listener and is added.
        try {
            // mutate gives this button its own drawable state, so the color filter does not tint
            // other users of the same resource.
            Drawable drawable = this.getResources().getDrawable(R.drawable.ic_friends_unfriend).mutate();

            drawable.setColorFilter(this.getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
            // Width and height come from two MapUtils helpers given 40, the intrinsic size and the
            // screen density; the span draws the icon at these bounds.
            drawable.setBounds(0, 0, MapUtils.computeScaledSizeInverse(40.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.getResources().getDisplayMetrics().density), MapUtils.computeScaledSize(40.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.getResources().getDisplayMetrics().density));

            ImageSpan imageSpan = new ImageSpan(drawable, 0);

            // The span covers just the placeholder character.
            toggleString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            toggleButton.setText(toggleString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        toggleButton.setOnClickListener(new FriendsToggleClickListener(this));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 21 dp.
        toggleButton.setTextSize(1, 21.0F);
        toggleButton.setTextColor(this.getResources().getColor(R.color.primary));

        // 10 dp converted to pixels and truncated, so density 2.625 gives 26 px.
        int horizontalPadding = (int) (this.getResources().getDisplayMetrics().density * 10.0F);

        toggleButton.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        // Toolbar.LayoutParams extends ActionBar.LayoutParams, whose gravity places the child
        // inside the toolbar.
        androidx.appcompat.app.ActionBar.LayoutParams toggleParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

        // The leading edge of the toolbar.
        toggleParams.gravity = Gravity.START;
        toggleButton.setLayoutParams(toggleParams);
        this.toolbar.addView(toggleButton);

        TextView titleView = new TextView(this, null, R.style.toolbarTitle);

        titleView.setText(this.getString(R.string.friendsactivity_title));
        titleView.setTextSize(1, 21.0F);

        androidx.appcompat.app.ActionBar.LayoutParams titleParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

        // Centered between the toggle button and the add button.
        titleParams.gravity = Gravity.CENTER;
        titleView.setLayoutParams(titleParams);
        this.toolbar.addView(titleView);

        // Built the same way as the toggle button, with a different icon and listener.
        Button addButton = new Button(this, null, R.style.toolbarButton);
        SpannableStringBuilder addString = new SpannableStringBuilder(" ");

        try {
            Drawable drawable = this.getResources().getDrawable(R.drawable.ic_friends_add).mutate();

            drawable.setColorFilter(this.getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
            drawable.setBounds(0, 0, MapUtils.computeScaledSizeInverse(40.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.getResources().getDisplayMetrics().density), MapUtils.computeScaledSize(40.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.getResources().getDisplayMetrics().density));

            ImageSpan imageSpan = new ImageSpan(drawable, 0);

            addString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addButton.setText(addString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        addButton.setOnClickListener(new InviteFriendsClickListener(this));
        int addPadding = (int) (this.getResources().getDisplayMetrics().density * 10.0F);

        addButton.setPadding(addPadding, 0, addPadding, 0);

        androidx.appcompat.app.ActionBar.LayoutParams addParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

        // The trailing edge of the toolbar.
        addParams.gravity = Gravity.END;
        addButton.setLayoutParams(addParams);
        this.toolbar.addView(addButton);

        RecyclerView friendsRecyclerView = this.findViewById(R.id.friends_RecyclerView);

        // Orientation 1 is vertical and items are not reversed; the divider uses the same
        // orientation.
        friendsRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        DividerItemDecoration friendsDivider = new DividerItemDecoration(this, 1);

        friendsDivider.setDrawable(this.getResources().getDrawable(R.drawable.recycler_line_divider));
        friendsRecyclerView.addItemDecoration(friendsDivider);
        // The friends list is the shared TrackingState.friends, which the message handlers
        // below edit in place.
        this.friendsAdapter = new FriendListAdapter(TrackingState.friends, this);
        friendsRecyclerView.setAdapter(this.friendsAdapter);

        RecyclerView requestsRecyclerView = this.findViewById(R.id.friendRequests_RecyclerView);

        requestsRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        DividerItemDecoration requestsDivider = new DividerItemDecoration(this, 1);

        requestsDivider.setDrawable(this.getResources().getDrawable(R.drawable.recycler_line_divider));
        requestsRecyclerView.addItemDecoration(requestsDivider);
        // The adapter starts on the constructor's list; case 15 swaps in a new one through
        // setEntries.
        this.requestsAdapter = new FriendInviteAdapter(this.incomingRequests, this);
        requestsRecyclerView.setAdapter(this.requestsAdapter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering ends message delivery, so the paused screen gets no replies; the session
        // and dialogs are then closed.
        UdpClient.getInstance().unregister(this);
        this.cancelPendingTask();

        if (this.requestDialog != null) {
            this.requestDialog.dismiss();
            this.requestDialog = null;
        }

        this.dismissConfirmDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without tier data the screen finishes and never registers.
        if (TierStateManager.getInstance().hasTierData()) {
            UdpClient.getInstance().register(this);
        } else {
            this.finish();
        }

    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages that still arrive while the screen is paused are dropped.
        if (this.paused) {
            return;
        }

        switch (msg.what) {
            case 15:
                // A reply ends the wait, so the session is cancelled here and its dialog dismissed
                // once the lists are updated.
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                // rawData is the reply body; msg.arg1 is taken as its usable length and bounds
                // every read below.
                byte[] requestData = msg.getData().getByteArray("rawData");
                // The count is read unsigned, so it ranges from 0 to 255.
                int requestCount = MapUtils.readUnsignedByte(requestData, 0);
                // A fresh list drops every request from the previous reply.
                this.incomingRequests = new ArrayList<>();
                // Byte 0 is the entry count, so entries start at offset 1. For example, count 1, a
                // 4-byte id, email "Al" and an empty name take 1+4+1+2+1 = 9 bytes.
                int offset = 1;
                int index = 0;

                // Each entry: 4-byte id, then length-prefixed email and length-prefixed name, as in the
                // friend list
                while (index < requestCount && offset + 4 <= msg.arg1) {
                    long requestId = MapUtils.readUnsignedIntOr(requestData, offset, 0L);
                    offset += 4;
                    if (offset + 1 > msg.arg1) {
                        break;
                    }

                    int emailLength = MapUtils.readUnsignedByte(requestData, offset);
                    ++offset;
                    // A declared length running past arg1 stops parsing before readString reads
                    // beyond the data.
                    if (offset + emailLength > msg.arg1) {
                        break;
                    }

                    String email = MapUtils.readString(requestData, offset, emailLength);
                    offset += emailLength;
                    if (offset + 1 > msg.arg1) {
                        break;
                    }

                    int nameLength = MapUtils.readUnsignedByte(requestData, offset);
                    ++offset;
                    if (offset + nameLength > msg.arg1) {
                        break;
                    }

                    String name = MapUtils.readString(requestData, offset, nameLength);
                    offset += nameLength;
                    // InviteEntry takes the name before the email, the reverse of the read order.
                    this.incomingRequests.add(new InviteEntry(requestId, name, email));
                    ++index;
                }

                // The count is set before the visibility update so the section follows the list
                // just parsed.
                TrackingState.incomingRequestCount = this.incomingRequests.size();
                this.updateIncomingVisibility();
                // The adapter still holds the old list object, so setEntries passes it the new
                // one.
                this.requestsAdapter.setEntries(this.incomingRequests);
                if (this.pendingTask != null) {
                    this.pendingTask.dismissDialog();
                }
                break;
            case 19:
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                // The removed invite id is read from the first 4 bytes.
                long removedInviteId = MapUtils.readUnsignedInt(msg.getData().getByteArray("rawData"), 0);
                Iterator<InviteEntry> incomingRequestsIterator = this.incomingRequests.iterator();

                // Only the first entry with that id is removed; with no match the list stays as it
                // is, and the toast below is shown either way.
                while (incomingRequestsIterator.hasNext()) {
                    if (incomingRequestsIterator.next().id == removedInviteId) {
                        incomingRequestsIterator.remove();
                        TrackingState.incomingRequestCount = this.incomingRequests.size();
                        this.updateIncomingVisibility();
                        this.requestsAdapter.setEntries(this.incomingRequests);
                        break;
                    }
                }

                ChartStyler.showToast(this, R.string.invite_friend_invite_remove_completed, this, Toast.LENGTH_SHORT);
                if (this.pendingTask != null) {
                    this.pendingTask.dismissDialog();
                }
                break;
            case 20:
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                byte[] acceptData = msg.getData().getByteArray("rawData");
                // Byte 0 is a status: 0 accepts, 3 and 4 show error toasts, and 1, 2 and any other
                // value show nothing.
                int acceptStatus = MapUtils.readUnsignedByte(acceptData, 0);
                switch (acceptStatus) {
                    case 0:
                        // For status 0 the accepted id is the 4 bytes after the status.
                        long acceptedId = MapUtils.readUnsignedIntOr(acceptData, 1, 0L);
                        Iterator<InviteEntry> acceptedIterator = this.incomingRequests.iterator();

                        while (acceptedIterator.hasNext()) {
                            InviteEntry entry = acceptedIterator.next();

                            if (entry.id == acceptedId) {
                                // The invite moves from the local list into the shared friends
                                // list; FriendEntry takes email before name, unlike InviteEntry.
                                TrackingState.friends.add(new FriendEntry(entry.id, entry.email, entry.name));
                                // The adapter already reads TrackingState.friends, so a notify is
                                // enough.
                                this.friendsAdapter.notifyDataSetChanged();
                                this.noFriendsView.setVisibility(View.GONE);
                                // Removal goes through the iterator, so the loop can end right
                                // after without a concurrent modification error.
                                acceptedIterator.remove();
                                TrackingState.incomingRequestCount = this.incomingRequests.size();
                                this.updateIncomingVisibility();
                                this.requestsAdapter.setEntries(this.incomingRequests);
                                break;
                            }
                        }

                        // Shown even when no local invite matched the id.
                        ChartStyler.showToast(this, R.string.accept_friend_request_accepted, this, Toast.LENGTH_SHORT);
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        ChartStyler.showToast(this, R.string.accept_friend_request_error_you_him_many_friends, this, Toast.LENGTH_LONG);
                        break;
                    case 4:
                        // Case 4 is last, so it needs no break.
                        ChartStyler.showToast(this, R.string.accept_friend_request_error_you_too_many_friends, this, Toast.LENGTH_LONG);
                }

                if (this.pendingTask != null) {
                    this.pendingTask.dismissDialog();
                }
                break;
            case 21:
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                // arg1 equal to 1 starts a new session with the packet from MapUtils.intToBytes(23). Any other
                // value calls fetchFriendList instead.
                if (msg.arg1 == 1) {
                    // Tier data is rechecked because its payload goes into the packet; without it
                    // the dialog is dismissed and the screen finishes.
                    if (TierStateManager.getInstance().hasTierData()) {
                        byte[] payload = new byte[13];
                        payload[0] = MapUtils.intToBytes(23)[0];
                        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                        if (this.pendingTask != null) {
                            this.pendingTask.dismissDialog();
                        }

                        // The session cancelled above is closed and replaced by one with the
                        // retrieve text and FriendsRetrieveTimeoutListener.
                        this.cancelPendingTask();
                        this.pendingTask = new TransferSession(this, this.getString(R.string.manage_friends_retrieve), payload, 3, 2000L, 1000L, new FriendsRetrieveTimeoutListener(this), 0, true);
                    } else {
                        if (this.pendingTask != null) {
                            this.pendingTask.dismissDialog();
                        }

                        this.finish();
                    }
                } else {
                    if (this.pendingTask != null) {
                        this.pendingTask.dismissDialog();
                    }

                    this.fetchFriendList();
                }
                break;
            case 22:
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                // The adapter is pointed back at the shared list and notified.
                this.friendsAdapter.entries = TrackingState.friends;
                this.friendsAdapter.notifyDataSetChanged();
                // The empty-state view follows the shared list's size.
                if (TrackingState.friends.size() == 0) {
                    this.noFriendsView.setVisibility(View.VISIBLE);
                } else {
                    this.noFriendsView.setVisibility(View.GONE);
                }

                if (this.pendingTask != null) {
                    this.pendingTask.dismissDialog();
                }

                // The sync reply is followed by a fetchFriendList request, which closes the
                // dismissed session and stores a new one.
                this.fetchFriendList();
                break;
            case 23:
                if (this.pendingTask != null) {
                    this.pendingTask.cancel();
                }

                // The removed friend id is read from the first 4 bytes and compared with userId.
                long removedFriendId = MapUtils.readUnsignedInt(msg.getData().getByteArray("rawData"), 0);
                Iterator<FriendEntry> friendEntriesIterator = TrackingState.friends.iterator();

                while (friendEntriesIterator.hasNext()) {
                    // Only the first matching friend is removed; the toast below shows even with
                    // no match.
                    if (friendEntriesIterator.next().userId == removedFriendId) {
                        friendEntriesIterator.remove();
                        this.friendsAdapter.entries = TrackingState.friends;
                        this.friendsAdapter.notifyDataSetChanged();
                        if (TrackingState.friends.size() == 0) {
                            this.noFriendsView.setVisibility(View.VISIBLE);
                        } else {
                            this.noFriendsView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }

                ChartStyler.showToast(this, R.string.manage_friends_remove_completed, this, Toast.LENGTH_SHORT);
                if (this.pendingTask != null) {
                    this.pendingTask.dismissDialog();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onUpdate() {
        // Nothing is sent until more than 5000 ms have passed since TrackingState.friendsSyncTime.
        // From then on, each call closes the current session and starts a new one.
        if (System.currentTimeMillis() - TrackingState.friendsSyncTime > 5000L) {
            // friendsSyncTime is compared with System.currentTimeMillis, so it must hold
            // milliseconds; this method never updates it.
            if (!TierStateManager.getInstance().hasTierData()) {
                this.finish();
            } else {
                byte[] payload = new byte[13];
                payload[0] = MapUtils.intToBytes(22)[0];
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                this.cancelPendingTask();
                // Unlike fetchFriendList, this session shows the retrieve text and has
                // FriendsRetrieveTimeoutHandler attached.
                this.pendingTask = new TransferSession(this, this.getString(R.string.manage_friends_retrieve), payload, 3, 2000L, 1000L, new FriendsRetrieveTimeoutHandler(this), 0, true);
            }
        }
    }

    /**
     * Driven by TrackingState.incomingRequestCount, not by the size of the local list.
     */
    public final void updateIncomingVisibility() {
        // A zero or negative count hides the section.
        if (TrackingState.incomingRequestCount > 0) {
            this.incomingRequestsLayout.setVisibility(View.VISIBLE);
        } else {
            this.incomingRequestsLayout.setVisibility(View.GONE);
        }
    }
}
