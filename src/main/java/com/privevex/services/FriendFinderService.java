/*
 * Bound service that follows the device location and, while sharing is on, sends each fix as a
 * 24-byte UDP packet through UdpClient. Clients drive it through a Messenger. INITIALIZE has to
 * come first: it fills the packet header from TierStateManager, creates the GpsTracker and
 * connects to UdpClient. Later messages switch sharing and bearing on or off, or stop the service.
 * GpsTracker callbacks update gpsState and the packet, and each state change or fix is reported to
 * the activity as a local broadcast. UdpClient messages can restart GPS or refresh the packet
 * header.
 */
package com.privevex.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import androidx.core.graphics.drawable.IconCompat;

import androidx.core.app.NotificationCompat;

import app.codec.MapUtils;
import app.ride.GpsTracker;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FriendFinderService extends Service implements GpsTracker.TrackerListener, MessageListener
{
	/**
	 * Set to 0 in the static block. It serves as the first packet index and as the starting value
	 * of lastLocationTime and locationQuality.
	 */
	public static final int ZERO;

	static
	{
		ZERO = 0;
	}

	public static final int INITIALIZE = 1;
	public static final int STOP_SERVICE = 2;
	public static final int BEARING = 4;
	public static final int ENABLE_SHARING = 5;
	public static final int DISABLE_SHARING = 6;
	public static final int DISABLE_BEARING = 7;
	public static final int ENABLE_BEARING = 8;

	/**
	 * Codes sent to the activity in the "message" extra. GPS_STATE shares the value 4 with
	 * BEARING, but the two travel in opposite directions and never meet in one switch.
	 */
	public static final int LOCATION_UPDATE = 3;
	public static final int GPS_STATE = 4;

	public static final int _GPS_DISABLED = 0;
	public static final int _GPS_ACQUIRING = 1;
	public static final int _GPS_FIXED = 2;

	public static final int _GPS_LEVEL_MIN = 4;// minimum number of satellites fixed required to
	// determine that the GPS has a good accuracy

	private static final int NOTIFICATION_ID = 889063850;

	public PowerManager.WakeLock m_WakeLock;

	public NotificationManager m_NotificationManager;
	public NotificationCompat.Builder m_NotiBuilder;

	public PendingIntent m_ContentIntent;
	public PendingIntent m_StopIntent;

	public Context m_Context;

	public GpsTracker locationProvider;
	/**
	 * Byte layout as filled by the handler and locationReceived: byte 0 is the command, 1–12 the
	 * tier payload, 13 the periodic flag, 14–17 latitude, 18–21 longitude, 22 accuracy and 23
	 * bearing.
	 */
	public byte[] locationPacket = new byte[24];

	public int locationQuality;

	/**
	 * Created on first bind and reused, so every binding client gets the same binder and
	 * ServiceHandler.
	 */
	public Messenger messenger;

	public boolean sharingEnabled;
	/**
	 * Stays true until the first fix, which stops the network provider once; after that, GPS alone
	 * continues.
	 */
	public boolean firstFix;

	/**
	 * Time of the last packet flagged 1. INITIALIZE sets it to the current time, so the flag first
	 * becomes 1 on a fix more than 30 s after initialisation.
	 */
	public long lastLocationTime;

	public int gpsState = _GPS_DISABLED;// current location acquired state

	/**
	 * Sent instead of the real heading when moving too slowly or when bearing is disabled; the
	 * BEARING message sets it.
	 */
	public byte defaultBearing;
	public boolean bearingEnabled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// The start intent is never read. START_STICKY asks the system to recreate the service
		// after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (messenger == null)
			messenger = new Messenger(new ServiceHandler(this));
		return messenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		lastLocationTime = ZERO;
		defaultBearing = 0;
		bearingEnabled = true;
		// Sharing stays off until ENABLE_SHARING, so until then fixes reach the activity but are
		// not sent over UDP.
		sharingEnabled = false;
		firstFix = true;
		locationQuality = ZERO;

		m_Context = getBaseContext();

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

		m_WakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "friendfinder::WakeLock");

		m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O onward. The id "default" matches the one
		// given to NotificationCompat.Builder in ENABLE_SHARING, and the null sound makes the
		// channel silent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{

			NotificationChannel mChannel = new NotificationChannel("default", getString(R.string.muvn_app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.setDescription("");
			mChannel.setSound(null, null);
			m_NotificationManager.createNotificationChannel(mChannel);
		}

	}

	/**
	 * Delivers the code and bundle to in-process receivers of this action through
	 * LocalBroadcastManager. It returns whether any receiver matched, and no caller here checks
	 * the result.
	 */
	public final boolean sendToActivity(int message, Bundle bundle)
	{
		Intent messageIntent = new Intent("com.muv-n.friend");
		messageIntent.putExtra("message", message);
		messageIntent.putExtra("bundle", bundle);
		return androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
	}


	@Override
	public void onDestroy()
	{
		if (locationProvider != null)
			locationProvider.stop();
		UdpClient.getInstance()
				.unregister(this);

		m_NotiBuilder = null;
		stopForeground(true);
		m_NotificationManager.cancelAll();
		if (m_WakeLock != null && m_WakeLock.isHeld())
			m_WakeLock.release();
		super.onDestroy();

	}

	/**
	 * For example, 3 satellites gives acquiring and 4 or more gives fixed. The state is broadcast
	 * on every call, whether or not it changed.
	 */
	@Override
	public void satellitesChanged(int satellites)
	{

		locationQuality = satellites;
		if (satellites < _GPS_LEVEL_MIN)
			gpsState = _GPS_ACQUIRING;
		else
			gpsState = _GPS_FIXED;
		Bundle bundle = new Bundle();
		bundle.putInt("gps-state", gpsState);
		sendToActivity(GPS_STATE, bundle);
	}

	@Override
	public void locationReceived(Location location, int satellites, boolean fix)
	{

		// Packet fields are written and sent only while sharing is on; the activity gets the
		// location below in either case.
		if (sharingEnabled)
		{
			long currentTime = System.currentTimeMillis();
			// For example, with lastLocationTime at 10 000 ms, a fix at 40 001 ms sets the flag to
			// 1 and moves lastLocationTime. A fix at 40 000 ms, exactly 30 s later, still gets 0.
			if (currentTime - lastLocationTime > 30 * 1000)// if it has been 30 sec since last
			// update
			{
				lastLocationTime = currentTime;
				byte[] flag = MapUtils.intToSingleByte(1);

				System.arraycopy(flag, 0, locationPacket, 13, 1);
			}
			else
			{
				byte[] flag = MapUtils.intToSingleByte(0);

				System.arraycopy(flag, 0, locationPacket, 13, 1);
			}

			byte[] latitute = MapUtils.floatToBytes((float) location.getLatitude());
			System.arraycopy(latitute, 0, locationPacket, 14, 4);

			float latitude = (float) location.getLongitude();
			byte[] longitude = MapUtils.floatToBytes(latitude);

			System.arraycopy(longitude, 0, locationPacket, 18, 4);
			// Accuracy in metres is cut to a short and capped at 255 (Byte.MAX_VALUE*2+1) for the
			// single byte copied to offset 22. For example, 312.7 m becomes 255 and 8.9 m becomes
			// 8.
			short accuracy = (short) location.getAccuracy();
			if (accuracy > Byte.MAX_VALUE * 2 + 1)
				accuracy = Byte.MAX_VALUE * 2 + 1;

			byte[] acc = MapUtils.shortToBytes(accuracy);
			System.arraycopy(acc, 0, locationPacket, 22, 1);

			byte[] bearing;
			// 0.2777777 m/s is 1 km/h. At or above that speed, with bearing enabled, the heading
			// is scaled to 0–255: 90° gives 63.75, which is cut to 63, and 270° gives 191, stored
			// as signed byte -65 with the same bits.
			if (!(location.getSpeed() < 0.2777777F) && bearingEnabled)
			{
				byte bear = (byte) ((location.getBearing() / 360f) * 255);
				bearing = MapUtils.byteToBytes(bear);
			}
			else
				bearing = MapUtils.byteToBytes(defaultBearing);

			System.arraycopy(bearing, 0, locationPacket, 23, 1);

			UdpClient.getInstance().sendPacket(locationPacket);

		}

		// A fix broadcasts GPS_STATE only when the state actually changes to fixed, so repeated
		// fixes send no further state messages.
		if (fix)
		{
			if (firstFix)
			{
				firstFix = false;
				locationProvider.stopNetwork();
			}
			if (gpsState != _GPS_FIXED)
			{
				gpsState = _GPS_FIXED;
				Bundle bundle = new Bundle();
				bundle.putInt("gps-state", gpsState);
				sendToActivity(GPS_STATE, bundle);
			}
		}
		// Sent for every location, shared or not. Unlike the INITIALIZE bundle, it carries
		// accuracy and no isLastKnownLocation flag.
		Bundle locBundle = new Bundle();
		float lat = (float) location.getLatitude();
		float lon = (float) location.getLongitude();
		locBundle.putFloat("latitude", lat);
		locBundle.putFloat("longitude", lon);
		locBundle.putFloat("accuracy", location.getAccuracy());

		sendToActivity(LOCATION_UPDATE, locBundle);

	}

	@Override
	public void providerEnabled()
	{
		if (locationQuality < _GPS_LEVEL_MIN)
			gpsState = _GPS_ACQUIRING;
		else
			gpsState = _GPS_FIXED;
		Bundle locBundle = new Bundle();
		locBundle.putInt("gps-state", gpsState);
		sendToActivity(GPS_STATE, locBundle);
	}

	@Override
	public void providerDisabled()
	{
		gpsState = _GPS_DISABLED;
		Bundle locBundle = new Bundle();
		locBundle.putInt("gps-state", gpsState);
		sendToActivity(GPS_STATE, locBundle);
	}

	@Override
	public void onUpdate()
	{

	}


	@Override
	public void onMessageReceived(Message v_Message)
	{
		switch (v_Message.what)
		{
			// Restarts GPS with arg1*1000/17, using integer division. For example, arg1 34 gives
			// 2000 and arg1 1 gives 58.
			case 74:

				int seconds = v_Message.arg1 * 1000 / 17;
				locationProvider.startGps(seconds);

				break;

			case 88:
			case 85:
			case 86:

				// Refreshes packet bytes 1–12 from the current tier payload; a null payload leaves
				// the previous bytes in place.
				byte[] packetData = TierStateManager.getInstance().getPayload();

				if (packetData != null)
					System.arraycopy(packetData, 0, locationPacket, 1, 12);
				break;
		}

	}


	/**
	 * Static, and holds the service only weakly, so queued messages do not keep a destroyed
	 * service alive. Once the service is collected, messages are dropped.
	 */
	public static class ServiceHandler extends Handler
	{
		public final WeakReference<FriendFinderService> serviceRef;

		public ServiceHandler(FriendFinderService service)
		{
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message m_Message)
		{
			FriendFinderService service = serviceRef.get();
			if (service == null) return;

			switch (m_Message.what)
			{
				case INITIALIZE:
				{

					byte[] packetData = TierStateManager.getInstance().getPayload();

					// Without tier data or a payload the header cannot be built, so the service
					// stops itself before creating the tracker or connecting to UdpClient.
					if ((!TierStateManager.getInstance().hasTierData()) || packetData == null)
					{
						service.stopSelf();
						return;
					}
					byte[] commandBytes = MapUtils.intToBytes(79);
					byte location = commandBytes[0];

					service.locationPacket[ZERO] = location;

					// Copies exactly 12 payload bytes; a shorter payload makes arraycopy throw.
					System.arraycopy(packetData, ZERO, service.locationPacket, 1, 12);
					service.locationProvider = new GpsTracker(service.m_Context, service);
					Location loc = service.locationProvider.lastKnownLocation();
					if (loc != null)
					{
						Bundle locBundle = new Bundle();
						float lat = (float) loc.getLatitude();
						float lon = (float) loc.getLongitude();
						locBundle.putFloat("latitude", lat);
						locBundle.putFloat("longitude", lon);
						locBundle.putBoolean("isLastKnownLocation", true);
						service.sendToActivity(LOCATION_UPDATE, locBundle);
					}

					// Starts the 30 s flag interval at initialisation, so the very first shared
					// fix gets flag 0.
					service.lastLocationTime = System.currentTimeMillis();

					// Bound to the looper of the thread running handleMessage, and passed to
					// UdpClient along with the service as listener.
					Handler handler = new Handler();

					// Both providers start. The network provider is stopped again on the first GPS
					// fix in locationReceived.
					service.locationProvider.startNetwork(0);
					service.locationProvider.startGps(0);

					UdpClient.getInstance().registerAndConnect(service, handler);

					break;
				}
				case STOP_SERVICE:
				{

					service.stopSelf();

					break;

				}

				case ENABLE_SHARING:
				{
					// Request codes 1 and 2 keep the two PendingIntents for the same activity
					// apart. FLAG_CANCEL_CURRENT replaces any left by an earlier ENABLE_SHARING.
					Intent nI = new Intent(service, FriendsFinder_Activity.class);
					nI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					service.m_ContentIntent = PendingIntent.getActivity(service, 1, nI,
							PendingIntent.FLAG_CANCEL_CURRENT);

					Intent stopIntent = new Intent(service, FriendsFinder_Activity.class);
					stopIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					stopIntent.putExtra("message", 1);
					service.m_StopIntent = PendingIntent.getActivity(service, 2, stopIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);

					service.m_NotiBuilder = null;
					String notificationText = "Sharing your location with friends";
					service.m_NotiBuilder = new NotificationCompat.Builder(service, "default");
					service.m_NotiBuilder.setContentTitle(service.getString(R.string.service_notification_title));
					service.m_NotiBuilder.setContentText(notificationText);
					service.m_NotiBuilder.setSmallIcon(R.drawable.ic_notification);
					service.m_NotiBuilder.setContentIntent(service.m_ContentIntent);
					service.m_NotiBuilder.setColor(service.getResources()
							.getColor(R.color.accent));

					// "Stop" action opening the activity with the stop message
					PendingIntent stopPendingIntent = service.m_StopIntent;
					service.m_NotiBuilder.addAction(R.drawable.stop_button, "Stop", stopPendingIntent);

					service.m_NotiBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

					// The notification is posted through startForeground before sharingEnabled
					// turns on, so locations are sent only once it has been posted.
					service.startForeground(NOTIFICATION_ID, service.m_NotiBuilder.build());

					service.sharingEnabled = true;

					break;
				}
				case DISABLE_SHARING:
				{

					// Stops UDP sends only. GPS keeps running, locations still reach the activity,
					// and the foreground notification stays.
					service.sharingEnabled = false;

					break;
				}
				case DISABLE_BEARING:
				{
					service.bearingEnabled = false;
					break;
				}
				case ENABLE_BEARING:
				{
					// Unlike DISABLE_BEARING, this also re-broadcasts the current gpsState to the
					// activity.
					service.bearingEnabled = true;

					Bundle locBundle = new Bundle();
					locBundle.putInt("gps-state", service.gpsState);
					service.sendToActivity(GPS_STATE, locBundle);
					break;
				}
				case BEARING:
				{
					// Only the low 8 bits of arg1 are kept. For example, 200 becomes signed byte
					// -56, which is sent unchanged as byte 23.
					service.defaultBearing = (byte) m_Message.arg1;
					break;
				}
				default:
					break;
			}

		}
	}
}
