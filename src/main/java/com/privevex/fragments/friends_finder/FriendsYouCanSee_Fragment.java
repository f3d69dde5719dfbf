/*
 * Shows a list of PositionRecord entries in a RecyclerView separated by line dividers. The
 * fragment acts as the adapter's listener and passes every selection callback on to the listener
 * field set by its owner.
 */
package com.privevex.fragments.friends_finder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.feed.FriendFinderAdapter;
import app.map.BaseFragment;
import app.ride.PositionRecord;

import com.privevex.R;

import java.util.ArrayList;

public class FriendsYouCanSee_Fragment extends BaseFragment implements FriendFinderAdapter.FriendFinderListener {
    /**
     * The adapter is built from this list when the view is created.
     */
    public ArrayList<PositionRecord> friends = new ArrayList<>();
    public FriendFinderAdapter adapter;

    /**
     * Must be set before the adapter calls back; both forwarding methods dereference it without a
     * null check and would throw.
     */
    public FriendFinderAdapter.FriendFinderListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_finder_friends_you_can_see, container, false);

        RecyclerView friendsRecyclerView = view.findViewById(R.id.friends_RecyclerView);
        friendsRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this.context, RecyclerView.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        friendsRecyclerView.addItemDecoration(itemDecoration);
        // The adapter is recreated on every onCreateView, so the field refers to the one bound to
        // the current view.
        friendsRecyclerView.setAdapter(adapter = new FriendFinderAdapter(friends, this));
        return view;
    }

    @Override
    public void onFriendSelected(PositionRecord friend) {
        // Delegates without filtering, so the owner alone decides what a selection does.
        listener.onFriendSelected(friend);
    }

    @Override
    public boolean isSelectionEnabled() {
        // The owner decides whether rows can be selected right now.
        return listener.isSelectionEnabled();
    }
}
