package app.tracking.state;

import app.feed.FriendEntry;

import java.util.ArrayList;

public class TrackingState {

	public TrackingState() {
		super();
	}

	public static int minTime = Integer.MAX_VALUE;
	public static int maxTime = Integer.MAX_VALUE;

	public static volatile ArrayList<FriendEntry> pendingItems = new ArrayList<>();
	public static volatile int pendingCount = 0;
	public static volatile int pendingTotal = 0;

	public static long startTime = 0L;

	public static volatile boolean active = false;

	/**
	 * Restores every field to its initial value. pendingItems gets a new list rather than being
	 * cleared, so anyone still holding the old list keeps its contents.
	 */
	public static void reset() {
		TrackingState.minTime = Integer.MAX_VALUE;
		TrackingState.maxTime = Integer.MAX_VALUE;
		TrackingState.pendingItems = new ArrayList<>();
		TrackingState.pendingCount = 0;
		TrackingState.pendingTotal = 0;
		TrackingState.active = false;
		TrackingState.startTime = 0L;

	}

	/**
	 * Marks the counters stale after a friend request came in or was accepted, so the next menu
	 * sync or friends screen asks the server for them again.
	 */
	public static void reloadFamilyFollowingCount() {
		TrackingState.startTime = 0L;
	}
}
