/*
 * Shows a live map of friends who share their position, with the device's own location, a
 * compass-driven camera and an optional route to a followed friend. onCreate builds the views, the
 * map helper, the marker overlay and the compass sensors, and registers a local broadcast
 * receiver. onResume prepares the status packet, registers with UdpClient and starts and binds
 * FriendFinderService. Location broadcasts update userLocation and set ready bit 0x04, and the
 * friend list replies (messages 21 and 22) set bit 0x01; markReadyAndCreate sends the creation
 * request once readyFlags equals 0x07. Message 75 carries 18-byte position records that are merged
 * into positionRecords, which the map, the overlay and the list fragment all share. Paused and
 * destroyed states tear down sessions, handlers, sensors and markers in the reverse order.
 */
package com.privevex.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import app.codec.MapUtils;
import app.ads.AdsManager;
import app.activities.handlers.PausableActivity;
import app.activities.handlers.FriendsFinderCreateFailedListener;
import app.activities.handlers.FriendsInviteClickListener;
import app.activities.handlers.FriendsFinderRefreshRunnable;
import app.activities.handlers.FriendsFinderTimeoutListener;
import app.activities.handlers.FriendsFinderListenerStub;
import app.activities.handlers.FriendsFinderTimeoutToastListener;
import app.activities.handlers.FriendsFinderFourClickListener;
import app.activities.handlers.FriendsFinderStopRunnable;
import app.activities.handlers.FriendsFinderOpenClickListener;
import app.activities.handlers.FriendsFinderSelectClickListener;
import app.activities.handlers.FriendsFinderOneClickListener;
import app.activities.handlers.FriendsFinderLocationClickListener;
import app.activities.handlers.FriendsFinderTwoClickListener;
import app.activities.handlers.FriendsFinderUpdateRunnable;
import app.activities.handlers.FinderCallback;
import app.activities.handlers.FriendsFinderHideRunnable;
import app.activities.handlers.FriendsFinderDelayedRunnable;
import app.activities.handlers.FriendsFinderLocationDeniedRunnable;
import app.activities.handlers.FriendsFinderToggleClickListener;
import app.feed.FriendFinderAdapter;
import app.feed.FriendEntry;
import app.dialog.FriendsFinderDialog;
import app.dialog.ConfirmDialog;
import app.ride.PositionRecord;
import app.ride.RideSample;
import app.map2.LatLngPoint;
import app.map2.MapViewHelper;
import app.map2.MarkerOverlay;
import app.map2.RouteType;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.tracking.state.TrackingState;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;
import app.udp.callback.MessageListener;
import app.service.bridge.FriendFinderClient;

import com.privevex.R;
import com.privevex.fragments.friends_finder.FriendsYouCanSee_Fragment;
import com.privevex.services.FriendFinderService;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendsFinder_Activity extends PausableActivity implements MessageListener, FriendsFinderDialog.FriendsFinderCallback, SensorEventListener
{

	public static final int ZERO;

	static
	{
		ZERO = 0;
	}

	/* Hints on the map */
	public TextView addFriendsText;
	public TextView centerSelfText;
	public TextView rotateTargetText;
	public TextView rotateNorthText;
	public TextView rotateFreeText;
	public TextView friendsYouCanSeeText;

	/* GPS state changes */
	public Handler delayedHandler;
	/**
	 * Last state shown by updateGpsIndicator: -1 hidden, 0 red, 1 yellow, 2 green for a short
	 * time, 3 hidden after green. onResume resets it to -1 so the next green is shown again.
	 */
	public int satelliteState;
	public ImageView satelliteImage;

	/* Hides the hints */
	public Handler refreshHandler;

	/* Bit flags that must all be set before the session is created */
	public int readyFlags = 0;

	/* Friends finder fragment */
	public FriendsYouCanSee_Fragment friendsFragment;

	/* Map view & overlay */
	public MapViewHelper mapViewHelper;
	public MarkerOverlay markerOverlay;

	/* Compass mode */
	private static final int MODE_COMPASS_TARGET = 1;
	private static final int MODE_COMPASS_NORTH = 2;
	private static final int MODE_COMPASS_FREE = 4;
	/**
	 * Holds one of the three MODE_COMPASS_* values; only MODE_COMPASS_TARGET lets onSensorChanged
	 * turn the camera, and collapseList uses it to pick which rotate button comes back.
	 */
	public int mode = MODE_COMPASS_TARGET;

	/* Bottom buttons */
	public LinearLayout addFriendsLayout;
	public LinearLayout centerSelfLayout;
	public LinearLayout rotateTargetLayout;
	public LinearLayout rotateNorthLayout;
	public LinearLayout rotateFreeLayout;

	/* Top left friend list */
	public boolean listExpanded = false;
	/**
	 * The same LayoutParams object the list layout uses, so writing its width and height resizes
	 * the list in place.
	 */
	public ViewGroup.LayoutParams friendsListParams;
	/**
	 * Original list size captured in onCreate, which collapseList restores after
	 * expandListIfNeeded switched to MATCH_PARENT and WRAP_CONTENT.
	 */
	public int friendsListWidth;
	public int friendsListHeight;
	public TextView followFriendText;
	public TextView noFriendsText;

	/* Interactive route */
	public LinearLayout routeLayout;
	public RadioButton walkButton;
	public RadioButton bikeButton;
	public RadioButton carButton;
	public LinearLayout disableRouteLayout;
	public TextView routeDurationText;
	public TextView routeDistanceText;
	/**
	 * Only read in startFollowing, where false lets the route panel show when a friend is
	 * followed.
	 */
	public boolean routeActive = false;

	/* Map state */
	public boolean autoCenter = true;
	/**
	 * Stays true until the first live (not last-known) fix, which zooms to 18 and adds the self
	 * marker.
	 */
	public boolean firstFix = true;
	/**
	 * Updated from each location broadcast; followRoute treats a zero latitude or longitude as no
	 * fix yet.
	 */
	public LatLngPoint userLocation = new LatLngPoint();

	/* Monetization */
	public AdView adBannerLoader;
	public LinearLayout plafondLayout;
	public TextView plafondAidText;
	public TextView plafondTimeText;
	public Handler hideHandler;
	public Handler countdownHandler;

	/* Rotation bearing */
	public double bearingRad;
	/**
	 * Millisecond timestamps used by onSensorChanged to throttle camera turns to every 33 ms.
	 */
	public long lastBearingUpdate = 0L;
	/**
	 * Millisecond timestamp of the last direction message, so the heading goes to the client at
	 * most once per second.
	 */
	public long lastSendTime = 0L;

	/* Session state */
	public boolean sharing = false;
	/**
	 * True while the creation request is in flight; messages 71 and 72 clear it, and
	 * markReadyAndCreate refuses to build a second request while it is set.
	 */
	public boolean creating = false;

	/* User location & follow */
	public Location lastLocation;
	public Sensor accelerometer;
	/**
	 * -1 means no friend is followed; otherwise it holds the followed record's timestamp field,
	 * which message 75 fills with the friend's user id.
	 */
	public long followedId = -1L;
	/**
	 * The followed record itself; onCameraChanged prefers it to a search by followedId when the
	 * user drags the map.
	 */
	public PositionRecord followed;

	/* Dialogs & sessions */
	public FriendsFinderDialog friendsDialog;
	public ConfirmDialog gpsDialog;
	/**
	 * Holds the single outstanding one-shot request; every sender calls cancelMainSession first so
	 * an older request stops retrying before a new one starts.
	 */
	public TransferSession mainSession;
	/**
	 * Repeating status-poll session created by startStatusPolling; messages 73 and 75 close it
	 * once the server has answered.
	 */
	public TransferSession resendSession;

	public PowerManager.WakeLock wakeLock;
	public androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

	/* Collected data */
	public RideSample rideSample = new RideSample();
	/**
	 * Copy of TrackingState.friends taken when messages 21 or 22 report the list loaded.
	 */
	public ArrayList<FriendEntry> friendEntries = new ArrayList<>();
	/**
	 * Friends whose ids go into the creation packet, four bytes each.
	 */
	public ArrayList<FriendEntry> selectedEntries = new ArrayList<>();
	/**
	 * This list object is handed to the fragment and its adapter in onCreate, so changes made in
	 * message 75 appear there after notifyDataSetChanged.
	 */
	public ArrayList<PositionRecord> positionRecords = new ArrayList<>();
	public boolean friendsLoaded = false;
	public Handler timeoutHandler;
	/**
	 * 13 bytes: byte 0 is the request type set in onResume, bytes 1 to 12 are the tier payload,
	 * refreshed on messages 85 and 86; the resend session sends this same array.
	 */
	public byte[] statusPacket = new byte[13];
	/**
	 * Seconds taken from arg2 of message 75; it sets the polling interval and the update timeout.
	 * It stays 0 until the first position message.
	 */
	public int serverInterval = 0;
	/**
	 * Set by message 84; after that sendSyncRequest sends nothing.
	 */
	public boolean sessionClosed = false;

	/* Compass */
	public SensorManager sensorManager;
	public Sensor magnetometer;

	/* Compass sensors available */
	public boolean hasSensors = false;

	/* Display rotation */
	public int displayRotation = Surface.ROTATION_0;

	/* Countdown start */
	public long timerStart = 0L;

	/* Location permission check */
	public boolean locationDenied = false;

	/**
	 * Closes and forgets the main session, so calling it twice or with no session does nothing.
	 */
	public final void cancelMainSession()
	{
		if (mainSession != null)
		{
			mainSession.close();
			mainSession = null;
		}
	}

	/**
	 * Same as cancelMainSession but for the polling session.
	 */
	public final void cancelResendSession()
	{
		if (resendSession != null)
		{
			resendSession.close();
			resendSession = null;
		}
	}

	/**
	 * Stores the mode, shows only the matching rotate button and its hint, then restarts the 8 s
	 * hint-hide timer. Without compass sensors the target case calls itself with
	 * MODE_COMPASS_NORTH, so mode ends as 2 and the hint timer is simply restarted a second time.
	 */
	public final void setMode(int newMode)
	{
		mode = newMode;
		switch (mode)
		{

			case MODE_COMPASS_TARGET:
			{
				if (hasSensors)
				{
					rotateTargetLayout.setVisibility(View.VISIBLE);
					rotateNorthLayout.setVisibility(View.GONE);
					rotateFreeLayout.setVisibility(View.GONE);
					rotateTargetText.setVisibility(View.VISIBLE);
				}
				else
				{
					// Falls back to north mode when hasSensors is false, since target mode needs
					// both accelerometer and magnetometer.
					setMode(MODE_COMPASS_NORTH);
				}
				break;
			}

			case MODE_COMPASS_NORTH:
			{
				rotateTargetLayout.setVisibility(View.GONE);
				rotateNorthLayout.setVisibility(View.VISIBLE);
				rotateFreeLayout.setVisibility(View.GONE);
				rotateNorthText.setVisibility(View.VISIBLE);
				// The map object can still be null before the map helper has loaded it, so the
				// north reset is skipped then.
				if (mapViewHelper.map != null)
				{
					// North mode fixes the camera bearing at 0; onSensorChanged leaves it there
					// because it only turns the camera in target mode.
					mapViewHelper.map.setCameraBearing(0.0F);
				}
				break;
			}

			case MODE_COMPASS_FREE:
			{
				rotateTargetLayout.setVisibility(View.GONE);
				rotateNorthLayout.setVisibility(View.GONE);
				rotateFreeLayout.setVisibility(View.VISIBLE);
				rotateFreeText.setVisibility(View.VISIBLE);
				break;
			}

		}
		scheduleHintHide();
	}

	/**
	 * Undoes expandListIfNeeded: restores the saved list size, hides the follow hint and brings
	 * back the add, center and current-mode rotate buttons. Returns at once when the list is
	 * already collapsed, so map callbacks can call it freely.
	 */
	public final void collapseList()
	{
		if (!listExpanded) return;
		listExpanded = false;
		friendsListParams.width = friendsListWidth;
		friendsListParams.height = friendsListHeight;
		followFriendText.setVisibility(View.GONE);
		addFriendsLayout.setVisibility(View.VISIBLE);
		centerSelfLayout.setVisibility(View.VISIBLE);
		switch (mode)
		{
			case MODE_COMPASS_TARGET:
				rotateTargetLayout.setVisibility(View.VISIBLE);
				break;
			case MODE_COMPASS_NORTH:
				rotateNorthLayout.setVisibility(View.VISIBLE);
				break;
			case MODE_COMPASS_FREE:
				rotateFreeLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * ORs a ready bit into readyFlags and sends the creation request only when all three bits
	 * 0x01, 0x02 and 0x04 are set and no session exists or is being created. Example: friend load
	 * sets 0x01 (flags 1), a live fix sets 0x04 (flags 5), and the request waits until 0x02 makes
	 * it 7. Bits are never cleared, so later calls retry while sharing and creating are both
	 * false.
	 */
	public final void markReadyAndCreate(int flag)
	{
		readyFlags |= flag;
		if (readyFlags == 0x07 && !sharing && !creating)
		{
			// Without tier data there is no payload to copy, so the activity closes instead of
			// sending.
			if (!TierStateManager.getInstance().hasTierData())
			{
				finish();
				return;
			}
			creating = true;
			// Packet size is 13 header bytes plus 4 per selected friend; with two friends it is 21
			// bytes, ids at offsets 13 and 17.
			int arraySize = 13 + selectedEntries.size() * 4;
			byte[] data = new byte[arraySize];
			// Only the first byte of MapUtils.intToBytes is used as the request type.
			data[0] = MapUtils.intToBytes(76)[0];
			System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
			int index = 13;
			for (FriendEntry entry : selectedEntries)
			{
				// Copies the first four of the bytes MapUtils.longToBytes returns for each friend
				// id.
				System.arraycopy(MapUtils.longToBytes(entry.userId), 0, data, index, 4);
				index += 4;
			}
			cancelMainSession();
			// The argument pattern 3, 1000L, 500L is the one every one-shot request in this class
			// uses; the create-failed listener and the dialog text are specific to creation.
			mainSession = new TransferSession(
					this,
					getString(R.string.friends_finder_creation_starting),
					data,
					3, 1000L, 500L,
					new FriendsFinderCreateFailedListener(this),
					0, true
			);
		}
	}

	/**
	 * Stops the countdown and panel-hide callbacks and drops both handlers, so the next
	 * updateCountdown builds fresh ones.
	 */
	public final void cancelHandlers()
	{
		if (countdownHandler != null)
		{
			countdownHandler.removeCallbacksAndMessages(null);
			countdownHandler = null;
		}
		if (hideHandler != null)
		{
			hideHandler.removeCallbacksAndMessages(null);
			hideHandler = null;
		}
	}

	/**
	 * Starts a repeating poll of statusPacket. Interval in ms is serverInterval*1000/3 + 10000
	 * with integer math: 30 s gives 20000 and 40000 for the two timings; before any message 75
	 * serverInterval is 0, giving 10000 and 20000. The -1 where one-shot requests pass 3, the
	 * empty text and the null listener distinguish it from those.
	 */
	public final void startStatusPolling()
	{
		int interval = serverInterval * 1000 / 3 + 10000;
		cancelResendSession();
		resendSession = new TransferSession(
				this, "",
				statusPacket,
				-1, interval, interval * 2,
				null, 0, false
		);
	}

	/**
	 * Hides every map hint and drops the hint timer; onPause calls it so no hint callback runs
	 * while paused.
	 */
	public final void hideAllHints()
	{
		addFriendsText.setVisibility(View.GONE);
		centerSelfText.setVisibility(View.GONE);
		rotateTargetText.setVisibility(View.GONE);
		rotateNorthText.setVisibility(View.GONE);
		rotateFreeText.setVisibility(View.GONE);
		friendsYouCanSeeText.setVisibility(View.GONE);
		if (refreshHandler != null)
		{
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
		}
	}

	/**
	 * Each call restarts the 8 s timer, so the hints vanish 8 s after the last mode change or
	 * camera move.
	 */
	public final void scheduleHintHide()
	{
		if (refreshHandler == null)
		{
			refreshHandler = new android.os.Handler();
		}
		else
		{
			refreshHandler.removeCallbacksAndMessages(null);
		}
		refreshHandler.postDelayed(new FriendsFinderRefreshRunnable(this), 8000L);
	}

	/**
	 * Builds a 13-byte request (type byte plus tier payload) and sends it as a silent one-shot
	 * session with no dialog text and no listener. Nothing is sent after message 84 set
	 * sessionClosed.
	 */
	public final void sendSyncRequest()
	{
		if (sessionClosed) return;
		byte[] data = new byte[13];
		data[0] = MapUtils.intToBytes(89)[0];
		System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
		cancelMainSession();
		mainSession = new TransferSession(this, null, data,
				3, 1000L, 500L,
				null, 0, false
		);
	}

	/* region follow route */

	/* Route request target: MapOverlayController fills the route panel of activity from the
	 * Directions result and calls onRouteFailed when no route comes back */
	public abstract static class RouteCallback implements MapViewHelper.MapEventListener
	{
		public final FriendsFinder_Activity activity;

		public RouteCallback(FriendsFinder_Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * Implemented inline in followRoute, where it shows a toast naming the friend's device id.
		 */
		public abstract void onRouteFailed();
	}

	/**
	 * Requests a route from the own position to the given record, with the travel type taken from
	 * the radio buttons (unknown when none is checked). Zero coordinates on either side count as
	 * no fix and end the call without drawing.
	 */
	public final void followRoute(PositionRecord record)
	{
		if (userLocation == null) return;
		if (userLocation.latitude == 0 || userLocation.longitude == 0) return;
		if (record == null) return;
		if (record.point.latitude == 0 || record.point.longitude == 0) return;

		// Following is cleared first because message 75 keeps moving the camera to the followed
		// friend, which would pull the view away from the drawn route.
		followedId = -1L;
		followed = null;

		RouteType routeType;
		if (walkButton.isChecked())
		{
			routeType = RouteType.ROUTE_TYPE_WALK;
		}
		else if (bikeButton.isChecked())
		{
			routeType = RouteType.ROUTE_TYPE_BIKE;
		}
		else if (carButton.isChecked())
		{
			routeType = RouteType.ROUTE_TYPE_CAR;
		}
		else
		{
			routeType = RouteType.ROUTE_TYPE_UNKNOWN;
		}

		// The anonymous callback captures record so the failure toast can name the friend.
		MapViewHelper.MapEventListener listener = new RouteCallback(this)
		{
			@Override
			public void onRouteFailed()
			{
				Toast.makeText(FriendsFinder_Activity.this,
						getString(R.string.friends_finder_no_route, record.deviceId),
						Toast.LENGTH_LONG
				).show();
			}
		};
		if (mapViewHelper.map != null)
		{
			mapViewHelper.map.drawRoute(this, userLocation, record.point, routeType, true, listener);
		}
	}

	/* endregion */

	/* region follow user */

	public final void startFollowing(PositionRecord record)
	{
		// Turning auto-centering off stops location broadcasts from moving the camera back to the
		// own position.
		autoCenter = false;
		followedId = record.timestamp;
		followed = record;
		mapViewHelper.moveTo(record.point.latitude, record.point.longitude);
		// Pulls the zoom toward 18: new zoom is (current + 36) / 3, so 12 becomes 16, 18 stays 18
		// and 21 becomes 19; before the map is ready current is 0, giving 12.
		double currentZoom = mapViewHelper.map != null && mapViewHelper.map.mapController != null
				? mapViewHelper.map.mapController.getCameraPosition().zoom : 0;
		mapViewHelper.setZoom((currentZoom + 36) / 3d);
		// The route panel only appears when no route is already shown.
		if (!routeActive)
		{
			routeLayout.setVisibility(View.VISIBLE);
		}

		Toast.makeText(
				this,
				getString(R.string.friends_finder_following, record.deviceId),
				Toast.LENGTH_SHORT
		).show();
	}

	/**
	 * Checks two conditions in order: runtime location permission (missing = 1, a request is made
	 * and onRequestPermissionsResult continues) and an enabled GPS provider (missing = 2, a dialog
	 * offers the settings). Only when both pass is the friend-finder client started. After a
	 * denial locationDenied makes every later call return at once.
	 */
	public final void checkLocationPermission()
	{
		if (locationDenied) return;
		int missing = 0;
		// Runtime permission requests exist only from Android M on; older versions hold the
		// permission from install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
			{
				String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
				requestPermissions(permissions, 1);
				missing = 1;
			}
		}
		if (missing == 0)
		{
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				missing = 2;
			}
		}
		if (missing != 0)
		{
			if (missing == 2)
			{
				// An earlier GPS dialog is dismissed first so repeated checks do not stack
				// dialogs.
				if (gpsDialog != null)
				{
					gpsDialog.dismiss();
					gpsDialog = null;
				}
				gpsDialog = new ConfirmDialog();
				gpsDialog.configure(
					getString(R.string.friends_finder_location_no_gps_title),
					getString(R.string.friends_finder_location_no_gps_description),
					getString(R.string.friends_finder_location_no_gps_on),
					getString(R.string.friends_finder_location_no_gps_skip),
					new FinderCallback(this)
				);
				// Shown through the fragment manager, which is why onPause dismisses it
				// explicitly.
				gpsDialog.show(getSupportFragmentManager(), "GenericBinaryDialog");
			}
			return;
		}
		FriendFinderClient.getInstance().start();
	}

	/* GPS-off dialog confirmed: opens the location settings, and onResume checks the location again */
	public final void onConfirmed()
	{
		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Hides the route panel and clears the follow state; the toast appears only when a record is
	 * given and a friend was actually being followed.
	 */
	public final void stopFollowing(PositionRecord record)
	{
		routeLayout.setVisibility(View.GONE);
		if (record != null && followedId >= 0)
		{
			Toast.makeText(
					FriendsFinder_Activity.this,
					getString(R.string.friends_finder_stopped_following, record.deviceId),
					Toast.LENGTH_SHORT
			).show();
		}
		followedId = -1L;
		followed = null;
	}

	/**
	 * While sharing, sends the 13-byte stop request straight through UdpClient with no retry
	 * session, and the activity stays open until message 72 finishes it. When not sharing or
	 * without tier data it finishes at once.
	 */
	public final void sendStopSharing()
	{
		if (sharing && TierStateManager.getInstance().hasTierData())
		{
			byte[] data = new byte[13];
			data[0] = MapUtils.intToBytes(77)[0];
			System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
			UdpClient.getInstance().sendPacket(data);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Backs the fragment's isSelectionEnabled: an expanded list collapses and returns false; a
	 * collapsed list with at least one friend expands and returns true; an empty list returns
	 * false and stays collapsed.
	 */
	public final boolean expandListIfNeeded()
	{
		if (listExpanded)
		{
			collapseList();
			return false;
		}
		if (positionRecords.size() > 0)
		{
			if (!listExpanded)
			{
				listExpanded = true;
				// MATCH_PARENT and WRAP_CONTENT widen the list over the map, which is why the
				// bottom buttons are hidden.
				friendsListParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				friendsListParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				followFriendText.setVisibility(View.VISIBLE);
				addFriendsLayout.setVisibility(View.GONE);
				centerSelfLayout.setVisibility(View.GONE);
				rotateTargetLayout.setVisibility(View.GONE);
				rotateFreeLayout.setVisibility(View.GONE);
				rotateNorthLayout.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}

	/* endregion */

	/* region BroadcastReceiver & service */

	public final void updateGpsIndicator(int state)
	{
		// Ignored while paused, so satelliteState keeps its previous value until onResume resets
		// it.
		if (paused) return;
		switch (state)
		{
			case -1:
			{
				satelliteImage.setVisibility(View.GONE);
				satelliteState = state;
				break;
			}
			// Red and yellow always redraw, since they may follow any state.
			case 0:
			{
				satelliteImage.setVisibility(View.VISIBLE);
				satelliteImage.setColorFilter(Color.RED);
				satelliteState = state;
				break;
			}
			case 1:
			{
				satelliteImage.setVisibility(View.VISIBLE);
				satelliteImage.setColorFilter(Color.YELLOW);
				satelliteState = state;
				break;
			}
			case 2:
			{
				/* Green indicator is shown for a short time only */
				if (satelliteState != 2 && satelliteState != 3)
				{
					satelliteImage.setVisibility(View.VISIBLE);
					satelliteImage.setColorFilter(Color.GREEN);
					satelliteState = state;
					// The handler runs on the main looper; each new green restarts the single 3 s
					// FriendsFinderDelayedRunnable callback.
					if (delayedHandler == null)
					{
						delayedHandler = new Handler(Looper.getMainLooper());
					}
					else
					{
						delayedHandler.removeCallbacksAndMessages(null);
					}
					delayedHandler.postDelayed(
						new FriendsFinderDelayedRunnable(this), 3000L
					);
				}
				break;
			}
			// State 3 hides the image and, like state 2, blocks a repeated green from showing
			// again.
			case 3:
			{
				satelliteImage.setVisibility(View.GONE);
				satelliteState = state;
				break;
			}
		}
	}

	/**
	 * Receives local broadcasts from the friend-finder service; the "message" extra selects 3 for
	 * a location bundle and 4 for a GPS-state bundle, and other values are ignored.
	 */
	public BroadcastReceiver friendReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction() != null && intent.getAction().equals("com.muv-n.friend"))
			{
				switch (intent.getIntExtra("message", 0))
				{

					case 3:
					{
						Bundle bundle = intent.getBundleExtra("bundle");
						if (bundle == null) break;
						if (lastLocation == null)
						{
							lastLocation = new Location("");
						}
						// Missing keys keep the previous value; the bundle stores floats, so the
						// old double is cast to float as the fallback.
						lastLocation.setLatitude(bundle.getFloat("latitude", (float) lastLocation.getLatitude()));
						lastLocation.setLongitude(bundle.getFloat("longitude", (float) lastLocation.getLongitude()));
						lastLocation.setAccuracy(bundle.getFloat("accuracy", lastLocation.getAccuracy()));
						userLocation.latitude = lastLocation.getLatitude();
						userLocation.longitude = lastLocation.getLongitude();
						// The camera tracks the own position only until a follow, a drag or a
						// camera move turns autoCenter off.
						if (autoCenter)
						{
							mapViewHelper.moveTo(lastLocation.getLatitude(), lastLocation.getLongitude());
						}
						rideSample.point.latitude = lastLocation.getLatitude();
						rideSample.point.longitude = lastLocation.getLongitude();
						rideSample.accuracy = lastLocation.getAccuracy();
						// Last-known positions only move the map; only a live fix adds or updates
						// the self marker and sets ready bit 0x04.
						boolean isLastKnown = bundle.getBoolean("isLastKnownLocation", false);
						if (!isLastKnown)
						{
							if (firstFix)
							{
								firstFix = false;
								mapViewHelper.setZoom(18.0);
								if (mapViewHelper.map != null)
								{
									mapViewHelper.map.addSelfMarker(FriendsFinder_Activity.this, rideSample);
								}
							}
							else if (!mapViewHelper.updateSelfMarker(rideSample))
							{
								mapViewHelper.setZoom(18.0);
								if (mapViewHelper.map != null)
								{
									mapViewHelper.map.addSelfMarker(FriendsFinder_Activity.this, rideSample);
								}
							}
							// Ready bit 0x04 records that a live fix exists; it is skipped while
							// paused or once a session exists or is being created.
							if (!sharing && !creating && !paused)
							{
								markReadyAndCreate(4);
							}
						}
						break;
					}

					case 4:
					{
						Bundle bundle = intent.getBundleExtra("bundle");
						if (bundle == null) break;
						updateGpsIndicator(bundle.getInt("gps-state", -1));
						break;
					}

				}
			}
		}
	};

	/**
	 * Shows the remaining shared seconds: slots minus elapsed seconds, e.g. slots 600 and 125000
	 * ms elapsed give 475. The cast applies to elapsed before the division. With animate the panel
	 * is shown and hideHandler posts FriendsFinderHideRunnable 4 s later. Every call also posts
	 * FriendsFinderStopRunnable 1 s later, even when the timer has not started.
	 */
	public final void updateCountdown(boolean animate)
	{
		if (countdownHandler == null)
		{
			countdownHandler = new android.os.Handler();
		}
		if (timerStart > 0)
		{
			long elapsed = System.currentTimeMillis() - timerStart;
			int remaining = TierState.getInstance().slots - (int) elapsed / 1000;
			plafondTimeText.setText(MapUtils.formatSecondsAsHms(remaining));
			if (animate)
			{
				// Pending countdown callbacks are cleared so an animated call does not leave two
				// queued.
				countdownHandler.removeCallbacksAndMessages(null);
				plafondLayout.setVisibility(View.VISIBLE);
				if (hideHandler == null)
				{
					hideHandler = new android.os.Handler();
				}
				else
				{
					hideHandler.removeCallbacksAndMessages(null);
				}
				hideHandler.postDelayed(new FriendsFinderHideRunnable(this), 4000L);
			}
		}
		countdownHandler.postDelayed(new FriendsFinderStopRunnable(this), 1000L);
	}

	/* endregion */

	/* region FriendsFinderCallback */

	@Override
	public void onUpdate()
	{
		// Each update rechecks permission and GPS, so a returning user who just enabled GPS gets
		// the client started.
		checkLocationPermission();
		// Once sharing, the only work is to restart status polling with the current
		// serverInterval.
		if (sharing)
		{
			startStatusPolling();
			return;
		}
		// The friend list is requested only once; messages 21 and 22 set friendsLoaded.
		if (friendsLoaded) return;
		if (!TierStateManager.getInstance().hasTierData())
		{
			finish();
			return;
		}
		byte[] data = new byte[13];
		// Friend list request: type byte from MapUtils.intToBytes, then the 12 payload bytes, sent
		// with a retrieve dialog and a timeout-toast listener.
		data[0] = MapUtils.intToBytes(22)[0];
		System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
		cancelMainSession();
		mainSession = new TransferSession(this, getString(R.string.friends_finder_retrieve_friends), data,
				3, 1000L, 500L,
				new FriendsFinderTimeoutToastListener(this),
				0, true
		);
	}

	/* endregion */

	/* region Back button */
	@Override
	public void onBackPressed()
	{
		// Back first closes an expanded friend list; only a second press leaves.
		if (listExpanded)
		{
			collapseList();
			return;
		}
		// Stops sharing (finish follows from message 72 or at once when not sharing), then pauses
		// and stops the client.
		sendStopSharing();
		FriendFinderClient.getInstance().pause();
		FriendFinderClient.getInstance().stop(getApplicationContext());
		if (MapUtils.uiThreadCheck != null) MapUtils.ensureMainThread("FriendsFinder_Activity");
	}
	/* endregion */

	/* region Activity */

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Kept current so onSensorChanged can add the screen's quarter turns to the compass
		// azimuth.
		displayRotation = getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_finder);
		// Without tier data the activity closes before any view is built; onDestroy and the other
		// lifecycle methods null-check what was never created.
		if (!TierStateManager.getInstance().hasTierData())
		{
			finish();
			return;
		}
		markerOverlay = new MarkerOverlay(
				this,
				(RelativeLayout) findViewById(R.id.pointer_RelativeLayout),
				new FriendsFinderListenerStub(this)
		);
		friendsFragment = (FriendsYouCanSee_Fragment) getSupportFragmentManager()
				.findFragmentById(R.id.friendsYouCanSee_Fragment);
		// Fragment, adapter and this activity share one list, so message 75 only needs
		// notifyDataSetChanged.
		friendsFragment.friends = positionRecords;
		friendsFragment.adapter.friends = positionRecords;
		friendsFragment.listener = new FriendFinderAdapter.FriendFinderListener()
		{

			@Override
			public void onFriendSelected(PositionRecord record)
			{
				startFollowing(record);
			}

			@Override
			public boolean isSelectionEnabled()
			{
				return expandListIfNeeded();
			}
		};

		/* Setup top left friend list */
		LinearLayout friendsListLayout = findViewById(R.id.friendsList_LinearLayout);
		friendsListParams = friendsListLayout.getLayoutParams();
		friendsListWidth = friendsListParams.width;
		friendsListHeight = friendsListParams.height;
		// Tapping the list layout runs the open listener, which can expand the list.
		friendsListLayout.setOnClickListener(new FriendsFinderOpenClickListener(this));

		/* Create map view */
		mapViewHelper = new MapViewHelper(
				1,
				this,
				(RelativeLayout) findViewById(R.id.mapPlaceHolder_RelativeLayout),
				new MapViewHelper.MapViewDelegate()
				{
					@Override
					public void onStateChanged(int markerId)
					{
						// A marker tap reports a trackIndex, which is matched against the records
						// to start following that friend.
						for (PositionRecord record : positionRecords)
						{
							if (record.trackIndex != markerId) continue;
							startFollowing(record);
							break;
						}
					}

					@Override
					public void onCameraMoveStarted()
					{
						collapseList();
						// A user-started camera move switches straight to free mode without
						// setMode, so the camera bearing is left where the user put it.
						mode = MODE_COMPASS_FREE;
						rotateTargetLayout.setVisibility(View.GONE);
						rotateNorthLayout.setVisibility(View.GONE);
						rotateFreeLayout.setVisibility(View.VISIBLE);
						rotateFreeText.setVisibility(View.VISIBLE);
						scheduleHintHide();
					}

					@Override
					public void onCameraChanged(double latitude, double longitude, double minLat, double minLon, double maxLat, double maxLon, boolean hasMoved)
					{
						markerOverlay.centerLat = latitude;
						markerOverlay.centerLng = longitude;
						markerOverlay.minLat = minLat;
						markerOverlay.minLng = minLon;
						markerOverlay.maxLat = maxLat;
						markerOverlay.maxLng = maxLon;
						markerOverlay.updateAllMarkers();
						// Every camera change updates the overlay bounds; only a real move also
						// collapses the list, turns off auto-centering and ends following.
						if (!hasMoved) return;
						collapseList();
						autoCenter = false;
						// The held record is preferred; otherwise the list is searched by
						// followedId, and stopFollowing(null) still hides the route panel without
						// a toast.
						if (followed != null)
						{
							stopFollowing(followed);
							return;
						}
						for (PositionRecord record : positionRecords)
						{
							if (record.timestamp != followedId) continue;
							stopFollowing(record);
							return;
						}
						stopFollowing(null);
					}

					@Override
					public void onBearingChanged(double bearing)
					{
						markerOverlay.bearing = bearing;
						markerOverlay.updateAllMarkers();
					}

					@Override
					public void onCenterChanged(double lat, double lng)
					{
						collapseList();
					}

					@Override
					public void onMapLoaded()
					{

					}

					@Override
					public void onRotateBegin()
					{

					}

					@Override
					public void onCameraIdle()
					{

					}
				},
				null
		);
		// The map helper needs the saved state before it can draw; the other lifecycle callbacks
		// forward to it the same way.
		mapViewHelper.onCreate(savedInstanceState);
		addFriendsText = findViewById(R.id.addFriends_TextView);
		centerSelfText = findViewById(R.id.centerSelf_TextView);
		rotateTargetText = findViewById(R.id.rotateTarget_TextView);
		rotateNorthText = findViewById(R.id.rotateNorth_TextView);
		rotateFreeText = findViewById(R.id.rotateFree_TextView);
		friendsYouCanSeeText = findViewById(R.id.friendsYouCanSee_TextView);
		followFriendText = findViewById(R.id.followFriend_TextView);
		noFriendsText = findViewById(R.id.noFriends_TextView);
		// Hints shown on open disappear 8 s later unless a mode change restarts the timer.
		scheduleHintHide();
		addFriendsLayout = findViewById(R.id.addFriends_LinearLayout);
		// ClickThrottle wraps the listener so fast repeated taps do not open the invite flow
		// several times.
		addFriendsLayout.setOnClickListener(new ClickThrottle(new FriendsInviteClickListener(this)));
		centerSelfLayout = findViewById(R.id.centerSelf_LinearLayout);
		centerSelfLayout.setOnClickListener(new FriendsFinderLocationClickListener(this));
		rotateTargetLayout = findViewById(R.id.rotateTarget_LinearLayout);
		rotateTargetLayout.setOnClickListener(new FriendsFinderTwoClickListener(this));
		rotateNorthLayout = findViewById(R.id.rotateNorth_LinearLayout);
		rotateNorthLayout.setOnClickListener(new FriendsFinderFourClickListener(this));
		rotateFreeLayout = findViewById(R.id.rotateFree_LinearLayout);
		rotateFreeLayout.setOnClickListener(new FriendsFinderOneClickListener(this));

		routeLayout = findViewById(R.id.route_LinearLayout);

		walkButton = findViewById(R.id.walk_RadioButton);
		bikeButton = findViewById(R.id.bike_RadioButton);
		carButton = findViewById(R.id.car_RadioButton);

		findViewById(R.id.route_Button).setOnClickListener(new ClickThrottle(
			new FriendsFinderSelectClickListener(this))
		);

		disableRouteLayout = findViewById(R.id.disableRoute_LinearLayout);
		routeDurationText = findViewById(R.id.routeDuration_TextView);
		routeDistanceText = findViewById(R.id.routeDistance_TextView);
		findViewById(R.id.removeRoute_Button).setOnClickListener(
			new ClickThrottle(new FriendsFinderToggleClickListener(this))
		);
		satelliteImage = findViewById(R.id.satellite_ImageView);

		/* Setup monetization */
		plafondLayout = findViewById(R.id.plafond_LinearLayout);
		plafondAidText = findViewById(R.id.plafondAid_TextView);
		plafondTimeText = findViewById(R.id.plafondTime_TextView);
		// Ads are loaded only for an expired tier; the banner is paused, resumed and destroyed
		// with the activity.
		if (TierState.getInstance().isExpired())
		{
			/* Load ads */
			LinearLayout adPlaceholder = findViewById(R.id.adPlaceHolder);
			adPlaceholder.setVisibility(View.VISIBLE);
			AdsManager manager = AdsManager.getInstance(getApplicationContext());
			adBannerLoader = manager.createBanner(
				getApplicationContext(), adPlaceholder, "ca-app-pub-0000000000000000/0000000000"
			);
		}

		/* Setup compass */
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null)
		{
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		// The compass needs both sensors; without them setMode below falls back to north mode.
		hasSensors = (accelerometer != null && magnetometer != null);
		setMode(MODE_COMPASS_TARGET);

		/* Register broadcast listener */
		broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.muv-n.friend");
		// Paired with unregisterReceiver in onDestroy, so location broadcasts reach this activity
		// across pause and resume.
		broadcastManager.registerReceiver(friendReceiver, intentFilter);

		/* Create wake lock */
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running; this class only releases it in onDestroy when
		// held.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "muvn::WakeLock");
	}

	@Override
	public void onDestroy()
	{
		// For non-premium users a running timer charges its elapsed seconds to slots: started 90 s
		// ago with 600 slots leaves 510.
		if (!TierState.getInstance().isPremium() && timerStart != 0)
		{
			cancelHandlers();
			TierState.getInstance().slots -= (System.currentTimeMillis() - timerStart) / 1000L;
			timerStart = 0L;
		}
		if (markerOverlay != null)
		{
			// The overlay listener is removed before its lists are emptied so no layout pass
			// redraws markers being torn down.
			markerOverlay.container.removeOnLayoutChangeListener(markerOverlay);
			for (Iterator<MarkerOverlay.Marker> iter = markerOverlay.markers.iterator(); iter.hasNext(); )
			{
				iter.next();
				iter.remove();
			}
			for (Iterator<LinearLayout> iter = markerOverlay.markerViews.iterator(); iter.hasNext(); )
			{
				// Each marker view is removed from the container as well as from the list.
				markerOverlay.container.removeView(iter.next());
				iter.remove();
			}
			markerOverlay = null;
		}
		if (mapViewHelper != null)
		{
			mapViewHelper.onDestroy();
			mapViewHelper = null;
		}
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		if (broadcastManager != null)
		{
			broadcastManager.unregisterReceiver(friendReceiver);
			broadcastManager = null;
		}
		if (adBannerLoader != null)
		{
			adBannerLoader.destroy();
			adBannerLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mapViewHelper != null)
		{
			mapViewHelper.onLowMemory();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Message 1 ends sharing and leaves; when this activity is the task root, the main menu is
		// started in a new cleared task so the user is not left with an empty task.
		if (intent.getIntExtra("message", 0) == 1)
		{
			sendStopSharing();
			FriendFinderClient.getInstance().pause();
			FriendFinderClient.getInstance().stop(getApplicationContext());
			if (isTaskRoot())
			{
				Intent i = new Intent(this, MainMenu_Activity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mapViewHelper != null)
		{
			mapViewHelper.onPause();
		}
		// Compass updates stop while paused; onResume registers them again.
		if (accelerometer != null && magnetometer != null && sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		/* Notify client */
		FriendFinderClient client = FriendFinderClient.getInstance();
		// State 1 is the only client state this class sends messages in; 7 here pairs with 8 sent
		// from onResume.
		if (client.state == 1)
		{
			Message pauseMessage = new Message();
			pauseMessage.what = 7;
			client.sendMessage(pauseMessage);
		}
		/* Remove handlers */
		if (delayedHandler != null)
		{
			delayedHandler.removeCallbacksAndMessages(null);
			delayedHandler = null;
		}
		if (timeoutHandler != null)
		{
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		cancelHandlers();
		/* Cancel network */
		cancelMainSession();
		cancelResendSession();
		/* Unregister from UDP client */
		UdpClient.getInstance().unregister(this);
		/* Destroy dialogs */
		if (gpsDialog != null)
		{
			gpsDialog.dismiss();
			gpsDialog = null;
		}
		if (friendsDialog != null)
		{
			friendsDialog.dismiss();
			friendsDialog = null;
		}
		hideAllHints();
		if (adBannerLoader != null)
		{
			adBannerLoader.pause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result, as when the request was cancelled, leaves everything unchanged.
		if (grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				FriendFinderClient.getInstance().start();
			}
			else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				// locationDenied stops checkLocationPermission from asking again; the denial
				// runnable is posted so it runs after this callback returns.
				locationDenied = true;
				new Handler().post(new FriendsFinderLocationDeniedRunnable(this));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		if (mapViewHelper != null)
		{
			mapViewHelper.onResume();
		}
		// The rotation can change while paused, so it is read again here.
		displayRotation = getWindowManager().getDefaultDisplay().getRotation();
		if (TierStateManager.getInstance().hasTierData())
		{
			// Premium users never see the countdown panel; others get it redrawn and shown
			// briefly.
			if (TierState.getInstance().isPremium())
			{
				plafondLayout.setVisibility(View.GONE);
			}
			else
			{
				updateCountdown(true);
			}
			/* Register for compass */
			if (accelerometer != null && magnetometer != null)
			{
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
			else
			{
				// Clearing the fields when a sensor is missing makes the checks in onPause skip
				// unregistering.
				accelerometer = null;
				magnetometer = null;
				sensorManager = null;
			}
			/* Register for UDP client */
			statusPacket[0] = MapUtils.intToBytes(80)[0];
			System.arraycopy(TierStateManager.getInstance().getPayload(), 0, statusPacket, 1, 12);
			UdpClient.getInstance().register(this);
			satelliteState = -1;
			/* Start and bind the friend finder service */
			FriendFinderClient client = FriendFinderClient.getInstance();
			Context applicationContext = getApplicationContext();
			// startService returns a non-null component when the service is started or running,
			// which marks the client started with state 0.
			if (!client.serviceStarted
					&& applicationContext.startService(new Intent(applicationContext, FriendFinderService.class)) != null)
			{
				client.serviceStarted = true;
				client.state = 0;
			}
			if (client.serviceStarted && !client.bound)
			{
				client.binding = true;
				client.bound = false;
				// Binding uses flags 0, so it does not create the service; it relies on the
				// startService call above.
				applicationContext.bindService(new Intent(applicationContext, FriendFinderService.class), client.connection, 0);
			}
			FriendFinderClient resumedClient = FriendFinderClient.getInstance();
			// A client already in state 1 is told to resume with message 8, the counterpart of
			// message 7 in onPause.
			if (resumedClient.state == 1)
			{
				Message resumeMessage = new Message();
				resumeMessage.what = 8;
				resumedClient.sendMessage(resumeMessage);
			}
			if (adBannerLoader != null)
			{
				adBannerLoader.resume();
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mapViewHelper != null)
		{
			mapViewHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mapViewHelper != null)
		{
			mapViewHelper.onStart();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mapViewHelper != null)
		{
			mapViewHelper.onStop();
		}
	}

	/* endregion */

	/* region MessageListener */

	/* Adds or moves the map markers of a friend after its packet was parsed */
	private void showRecordPosition(PositionRecord record, boolean wasNoGpsFix)
	{
		// Records without a GPS fix are kept in the list but not drawn.
		if (record.gpsFix)
		{
			// A record that just gained a fix gets its map marker and overlay marker created; one
			// that already had a fix has them moved and its heading applied.
			if (wasNoGpsFix)
			{
				mapViewHelper.updateMarker(this, record, true, true);
				markerOverlay.addMarker(
						this,
						(int) record.timestamp,
						record.point.latitude,
						record.point.longitude,
						mapViewHelper.colorFor((int) record.timestamp),
						record.deviceId
				);
			}
			else
			{
				mapViewHelper.addAnnotation(record);
				if (mapViewHelper.map != null)
				{
					mapViewHelper.map.setMarkerRotation(record.trackIndex, record.heading);
				}
				markerOverlay.moveMarker((int) record.timestamp, record.point.latitude, record.point.longitude);
			}
		}
	}

	@Override
	public void onMessageReceived(Message message)
	{
		// Server replies are dropped while paused, the same gate updateGpsIndicator uses.
		if (paused) return;

		switch (message.what)
		{

			case 21:
			{
				if (mainSession != null)
				{
					mainSession.cancel();
				}
				// arg1 of 1 triggers a second friend-list request of another type with its own
				// timeout listener; any other value means the list is in TrackingState.friends.
				if (message.arg1 == 1)
				{
					if (TierStateManager.getInstance().hasTierData())
					{
						byte[] data = new byte[13];
						data[0] = MapUtils.intToBytes(23)[0];
						System.arraycopy(TierStateManager.getInstance().getPayload(), 0, data, 1, 12);
						if (mainSession != null)
						{
							mainSession.dismissDialog();
						}
						cancelMainSession();
						mainSession = new TransferSession(this, getString(R.string.friends_finder_retrieve_friends), data,
								3, 1000L, 500L,
								new FriendsFinderTimeoutListener(this),
								0, true
						);
					}
					else
					{
						finish();
					}
				}
				else
				{
					// The friend list is copied from TrackingState.friends, and ready bit 1
					// is set for creation.
					friendEntries.clear();
					for (FriendEntry entry : TrackingState.friends)
					{
						friendEntries.add(entry);
					}
					friendsLoaded = true;
					markReadyAndCreate(0x01);
					// Polling starts as soon as the list is loaded, before any position arrives,
					// using serverInterval 0 (10 s).
					startStatusPolling();
					if (mainSession != null)
					{
						mainSession.dismissDialog();
					}
					// Non-premium users also send the sync request.
					if (!TierState.getInstance().isPremium())
					{
						sendSyncRequest();
					}
				}
				break;
			}

			// Same handling as the loaded branch of message 21, reached without the arg1 check.
			case 22:
			{
				if (mainSession != null)
				{
					mainSession.cancel();
				}
				friendEntries.clear();
				for (FriendEntry entry : TrackingState.friends)
				{
					friendEntries.add(entry);
				}
				friendsLoaded = true;
				markReadyAndCreate(0x01);
				startStatusPolling();
				if (mainSession != null)
				{
					mainSession.dismissDialog();
				}
				if (!TierState.getInstance().isPremium())
				{
					sendSyncRequest();
				}
				break;
			}

			// Sharing has started: a non-premium user's countdown starts only the first time
			// (timerStart still 0), the dialog's finalSend is set and the client gets message 5.
			case 71:
			{
				if (mainSession != null)
				{
					mainSession.close();
				}
				if (!TierState.getInstance().isPremium() && timerStart == 0)
				{
					timerStart = System.currentTimeMillis();
					updateCountdown(true);
				}
				if (friendsDialog != null)
				{
					friendsDialog.finalSend = true;
				}
				FriendFinderClient client = FriendFinderClient.getInstance();
				if (client.state == 1)
				{
					Message startMessage = new Message();
					startMessage.what = 5;
					client.sendMessage(startMessage);
				}
				sharing = true;
				creating = false;
				break;
			}

			// Sharing has ended: the elapsed time is charged to slots like in onDestroy, the
			// client gets message 6 and the activity finishes.
			case 72:
			{
				if (mainSession != null)
				{
					mainSession.close();
				}
				if (!TierState.getInstance().isPremium() && timerStart != 0)
				{
					cancelHandlers();
					TierState.getInstance().slots -= (System.currentTimeMillis() - timerStart) / 1000L;
					timerStart = 0L;
				}
				FriendFinderClient client = FriendFinderClient.getInstance();
				if (client.state == 1)
				{
					Message stopMessage = new Message();
					stopMessage.what = 6;
					client.sendMessage(stopMessage);
				}
				sharing = false;
				creating = false;
				finish();
				break;
			}

			// Ends polling and sets finalSend on an open friends dialog.
			case 73:
			{
				if (resendSession != null)
				{
					resendSession.close();
				}
				if (friendsDialog != null)
				{
					friendsDialog.finalSend = true;
				}
				break;
			}

			// Position update: arg2 is the server interval and rawData holds records of 18 bytes.
			// Every record is first marked invalid, each incoming record is parsed into an
			// existing or new PositionRecord, and records whose positionValid is still false
			// afterwards are removed with their markers. A watchdog is then rescheduled from
			// serverInterval.
			case 75:
			{
				if (resendSession != null)
				{
					resendSession.close();
				}
				if (timeoutHandler != null)
				{
					timeoutHandler.removeCallbacksAndMessages(null);
				}
				serverInterval = message.arg2;
				byte[] data = message.getData().getByteArray("rawData");
				// Integer division counts whole records: 54 bytes give 3 and 60 bytes also give 3,
				// the trailing 6 ignored.
				int massageLength = data.length / 18;
				for (PositionRecord record : positionRecords)
				{
					record.positionValid = false;
				}
				boolean positionsChanged = false;
				for (int index = 0; index < massageLength; index++)
				{
					// The first field of each record is the friend id, read as unsigned at offset
					// index * 18, with 0 as the default.
					long timestamp = MapUtils.readUnsignedIntOr(data, index * 18, 0L);
					boolean existingFound = false;
					for (PositionRecord record : positionRecords)
					{
						if (record.timestamp != timestamp) continue;
						existingFound = true;
						boolean wasNoGpsFix = !record.gpsFix;
						record.parsePacket(data, index * 18);
						showRecordPosition(record, wasNoGpsFix);
						break;
					}
					if (!existingFound)
					{
						String name = "";
						for (FriendEntry entry : TrackingState.friends)
						{
							if (entry.userId == timestamp)
							{
								// The list label is the friend's name, or the email when the name
								// is empty; an id missing from TrackingState.friends gets an empty
								// label.
								name = entry.name.length() > 0 ? entry.name : entry.email;
								break;
							}
						}
						// New records start without a fix, so wasNoGpsFix is true and a fix in
						// this packet creates the markers.
						PositionRecord record = new PositionRecord(timestamp, name);
						positionRecords.add(record);
						boolean wasNoGpsFix = !record.gpsFix;
						record.parsePacket(data, index * 18);
						showRecordPosition(record, wasNoGpsFix);
						positionsChanged = true;
					}
				}
				/* Remove invalid positions */
				for (Iterator<PositionRecord> iter = positionRecords.iterator(); iter.hasNext(); )
				{
					PositionRecord record = iter.next();
					if (record.positionValid)
					{
						// The followed friend keeps the camera on its latest position, and
						// followed is pointed at the current record object.
						if (followedId == record.timestamp)
						{
							mapViewHelper.moveTo(record.point.latitude, record.point.longitude);
							followed = record;
						}
						continue;
					}
					// Following ends before the record is removed, so followedId does not point at
					// a friend no longer on the map.
					if (record.timestamp == followedId) stopFollowing(record);
					if (mapViewHelper.map != null)
					{
						mapViewHelper.map.removeMarkerWithAccuracy(record.trackIndex, record.sequence);
					}
					for (Iterator<MarkerOverlay.Marker> markerIter = markerOverlay.markers.iterator(); markerIter.hasNext(); )
					{
						// Overlay markers and views use the friend id cast to int as their id, the
						// same cast used when they were added.
						if (markerIter.next().id == (int) record.timestamp)
						{
							markerIter.remove();
							break;
						}
					}
					for (Iterator<LinearLayout> viewIter = markerOverlay.markerViews.iterator(); viewIter.hasNext(); )
					{
						LinearLayout markerView = viewIter.next();
						if (markerView.getId() == (int) record.timestamp)
						{
							markerOverlay.container.removeView(markerView);
							viewIter.remove();
							break;
						}
					}
					// Removing through the iterator keeps the loop valid while the list shrinks.
					iter.remove();
					positionsChanged = true;
				}
				if (positionsChanged)
				{
					friendsFragment.adapter.notifyDataSetChanged();
					noFriendsText.setVisibility(
							positionRecords.size() == 0 ? View.VISIBLE : View.GONE
					);
				}
				if (timeoutHandler == null)
				{
					timeoutHandler = new Handler();
				}
				else
				{
					timeoutHandler.removeCallbacksAndMessages(null);
				}
				// Watchdog delay in ms is (int)(serverInterval * 1000 * 0.58) + 2000: 30 s gives
				// 17400 + 2000 = 19400 ms.
				timeoutHandler.postDelayed(
						new FriendsFinderUpdateRunnable(this),
						(int)(serverInterval * 1000 * 0.58f) + 2000
				);
				break;
			}

			case 84:
			{
				if (mainSession != null)
				{
					mainSession.close();
				}
				// After this, sendSyncRequest sends nothing for the rest of this activity.
				sessionClosed = true;
				break;
			}

			case 85:
			case 86:
			{
				// Copies a fresh tier payload into bytes 1 to 12 of statusPacket; the resend
				// session sends this same array.
				System.arraycopy(TierStateManager.getInstance().getPayload(), 0, statusPacket, 1, 12);
				break;
			}

			default:
				break;

		}
	}

	/* endregion */

	/* region SensorEventListener */
	public float[] accelValues = new float[3];
	public float[] magValues = new float[3];
	public float[] rotationMatrix = new float[9];
	public float[] orientationValues = new float[3];
	/**
	 * Filtered azimuth in radians; the ±2π shifts below let it leave [-π, π] so it can follow the
	 * reading the short way around.
	 */
	public double smoothedAzimuth = 0.0;
	/**
	 * Last azimuth that passed the change threshold; smaller changes are dropped.
	 */
	public double lastAzimuth = 0.0;
	public boolean hasAccel = false;
	public boolean hasMag = false;
	public long lastOverlayUpdate = 0L;
	private static final long BEARING_UPDATE_INTERVAL_MS = 33;
	private static final long OVERLAY_UPDATE_INTERVAL_MS = 66;
	private static final long SEND_UPDATE_INTERVAL_MS = 1000;

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			System.arraycopy(event.values, 0, accelValues, 0, 3);
			hasAccel = true;
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			System.arraycopy(event.values, 0, magValues, 0, 3);
			hasMag = true;
		}
		// Nothing is computed until each sensor has reported at least once.
		if (!hasAccel || !hasMag) return;
		// getRotationMatrix returns false when it cannot compute a matrix, such as in free fall,
		// and that reading is skipped.
		if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues))
		{
			return;
		}
		SensorManager.getOrientation(rotationMatrix, orientationValues);
		// getOrientation puts the azimuth in radians, in [-π, π], at index 0.
		double normalized = (double) orientationValues[0];
		double diff = normalized - smoothedAzimuth;
		/* Take the short way around the circle */
		if (diff > Math.PI)
		{
			// Example: smoothed 3.0 and reading -3.0 give diff -6.0; the filter shifts to -3.283
			// and diff becomes 0.283, so it turns 0.28 rad instead of 6.
			smoothedAzimuth += 2.0 * Math.PI;
			diff -= 2.0 * Math.PI;
		}
		else if (diff < -Math.PI)
		{
			smoothedAzimuth -= 2.0 * Math.PI;
			diff += 2.0 * Math.PI;
		}
		/* Larger changes follow faster */
		float alpha = (float) Math.abs(diff) / 10.0F;
		if (alpha > 1.0F) alpha = 1.0F;
		smoothedAzimuth += diff * alpha;
		// Changes below about 0.088 degrees are dropped, saving camera and overlay updates.
		if (Math.abs(smoothedAzimuth - lastAzimuth) < 0.001533980787886)
		{
			return;
		}
		lastAzimuth = smoothedAzimuth;
		// Adds the screen's rotation and wraps back into [-π, π]: at ROTATION_90 an azimuth of 2.0
		// becomes 3.571, then -2.712.
		switch (displayRotation)
		{
			case Surface.ROTATION_0:
			{
				bearingRad = smoothedAzimuth;
				break;
			}
			case Surface.ROTATION_90:
			{
				bearingRad = smoothedAzimuth + Math.PI / 2;
				if (bearingRad > Math.PI)
				{
					bearingRad -= 2 * Math.PI;
				}
				break;
			}
			case Surface.ROTATION_180:
			{
				bearingRad = smoothedAzimuth + Math.PI;
				if (bearingRad > Math.PI)
				{
					bearingRad -= 2 * Math.PI;
				}
				break;
			}
			case Surface.ROTATION_270:
			{
				bearingRad = smoothedAzimuth - Math.PI / 2;
				if (bearingRad < -Math.PI)
				{
					bearingRad += 2 * Math.PI;
				}
				break;
			}
		}
		long now = System.currentTimeMillis();
		// Only target mode turns the map: the camera at most every 33 ms and the overlay every 66
		// ms, since redrawing every marker costs more.
		if (mode == MODE_COMPASS_TARGET)
		{
			if (now - lastBearingUpdate >= BEARING_UPDATE_INTERVAL_MS)
			{
				lastBearingUpdate = now;
				float bearingDegrees = (float) Math.toDegrees(bearingRad);
				if (mapViewHelper.map != null)
				{
					mapViewHelper.map.setCameraBearing(bearingDegrees);
				}
			}
			if (now - lastOverlayUpdate >= OVERLAY_UPDATE_INTERVAL_MS)
			{
				lastOverlayUpdate = now;
				markerOverlay.bearing = bearingRad;
				markerOverlay.updateAllMarkers();
			}
		}
		// The heading goes to the client at most once per second, in every mode.
		if (now - lastSendTime > SEND_UPDATE_INTERVAL_MS)
		{
			lastSendTime = now;
			FriendFinderClient client = FriendFinderClient.getInstance();
			// Maps [-π, π] to 0..255: bearing 0 gives 127, -π gives 0, and π/2 gives 191, which as
			// a byte is -65, so arg1 carries values above 127 as negatives.
			byte direction = (byte)(int)((bearingRad + Math.PI) / (2 * Math.PI) * 255.0);
			// The direction is computed on every send tick but only delivered while the client is
			// in state 1.
			if (client.state == 1)
			{
				Message directionMessage = new Message();
				directionMessage.arg1 = direction;
				directionMessage.what = 4;
				client.sendMessage(directionMessage);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/* endregion */

}
