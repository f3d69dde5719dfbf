package app.tracking.state;

import app.feed.FriendEntry;

import java.util.ArrayList;

public class TrackingState {

	public TrackingState() {
		super();
	}

	public static int friendListVersion = Integer.MAX_VALUE;
	public static int serverFriendListVersion = Integer.MAX_VALUE;

	public static volatile ArrayList<FriendEntry> friends = new ArrayList<>();
	public static volatile int sentInviteCount = 0;
	public static volatile int incomingRequestCount = 0;

	public static long friendsSyncTime = 0L;

	public static volatile boolean active = false;

	/**
	 * Restores every field to its initial value. friends gets a new list rather than being
	 * cleared, so anyone still holding the old list keeps its contents.
	 */
	public static void reset() {
		TrackingState.friendListVersion = Integer.MAX_VALUE;
		TrackingState.serverFriendListVersion = Integer.MAX_VALUE;
		TrackingState.friends = new ArrayList<>();
		TrackingState.sentInviteCount = 0;
		TrackingState.incomingRequestCount = 0;
		TrackingState.active = false;
		TrackingState.friendsSyncTime = 0L;

	}

	/**
	 * Marks the counters stale after a friend request came in or was accepted, so the next menu
	 * sync or friends screen asks the server for them again.
	 */
	public static void reloadFamilyFollowingCount() {
		TrackingState.friendsSyncTime = 0L;
	}
}
