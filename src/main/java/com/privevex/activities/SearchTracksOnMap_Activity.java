/*
 * Shows tracks on a map and returns the one the user picks. When the camera zooms,
 * requestTracksInBounds validates the visible bounds, wraps them across the antimeridian,
 * throttles the request and sends a packet through a TransferSession. Replies arrive in
 * onMessageReceived while the activity is registered with UdpClient, which happens in onResume and
 * is undone in onPause. Reply 56 adds markers, a marker tap either asks for details (reply 57) or
 * loads the path, and reply 58 inflates a path, stores it in the Room cache and draws it.
 * loadCachedPath checks that cache first and asks the server only on a miss.
 */
package com.privevex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.MapUtils;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import app.activities.handlers.LocationCheckCallback;
import app.activities.handlers.PausableActivity;
import app.activities.handlers.SearchMapLoginResultListener;
import app.activities.handlers.SearchTracksDialogListener;
import app.ads.AdsManager;
import app.cache.CacheDatabase;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.dialog.ConfirmDialog;
import app.feed.Track;
import app.ride.GpsTracker;
import app.map2.LatLngPoint;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import app.map2.FlaggedRideSample;
import app.map2.ViewportBounds;
import app.map2.ZoomTask;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import tracking.EncodedTrack;
import tracking.TrackPoint;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.github.mikephil.charting.charts.LineChart;
import com.privevex.R;
import com.privevex.room.Cache_Room;

import java.util.ArrayList;

/**
 * Of the tracker callbacks, only locationReceived does any work; the others are empty.
 */
public class SearchTracksOnMap_Activity extends PausableActivity implements MessageListener, GpsTracker.TrackerListener
{
	/**
	 * Holds the one outstanding request. Every new request closes the previous one through
	 * cancelPathRequest first, so at most one is open at a time.
	 */
	public TransferSession pathRequest;
	/**
	 * Every track received so far, across all viewports. It is never cleared in this class, and
	 * incoming entries are checked against it to avoid duplicates.
	 */
	public ArrayList<FlaggedRideSample> tracks = new ArrayList<FlaggedRideSample>();
	
	public static final int NO_FLAG = 0;
	
	public LineChart altitudeChart;
	public AdView adView;
	/**
	 * Set when a marker is tapped and set back to null by onCenterChanged. onMapLoaded and the
	 * handlers for replies 57 and 58 skip their normal work while it is null.
	 */
	public FlaggedRideSample selectedTrack;
	
	public ProgressDialog progressDialog = null;
	public boolean trackingStarted = false;
	
	public MapViewHelper mapController;

	public GpsTracker locationListener;
	
	/**
	 * If decoding fails, only a toast is shown. On success the decoded points are turned into
	 * LatLngPoints and drawn when an overlay exists. zoomToTrack and the altitude chart, which is
	 * built from the same points, run even when the overlay is null.
	 */
	public final void drawPath(byte[] data)
	{
		EncodedTrack path = new EncodedTrack();
		if(!path.decode(data))
			Toast.makeText(this, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
		else
		{
			ArrayList<LatLngPoint> pathPoints = new ArrayList<LatLngPoint>();
			for (TrackPoint point : path.points)
				pathPoints.add(new LatLngPoint(point.latitude, point.longitude));

			MapOverlayController overlay = mapController.map;
			if (overlay != null)
			{
				overlay.drawTrack(this, pathPoints);
			}
			
			mapController.zoomToTrack();
			
			altitudeChart.setVisibility(View.VISIBLE);
			MapUtils.setupAltitudeChart(this, altitudeChart, path.points);
		}
	}

	public final void cancelPathRequest()
	{
		if(pathRequest != null)
		{
			pathRequest.close();
			pathRequest = null;
		}
	}
	
	/**
	 * Any earlier progress dialog is dismissed first so that only one is tracked. The dialog
	 * cannot be cancelled, so the user leaves it only through the skip button, handled by
	 * SearchTracksDialogListener, or when locationReceived dismisses it.
	 */
	public final void showLocationDialog()
	{
		dismissProgressDialog();
		
		progressDialog = new ProgressDialog(this, R.style.muvn_dialog_theme);
		progressDialog.setTitle(getString(R.string.track_getting_location_title));
		progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.track_getting_location_skip), new SearchTracksDialogListener(this));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public final void stopLocationListener()
	{
		if(locationListener != null)
		{
			locationListener.stop();
			locationListener = null;
		}
	}

    public ConfirmDialog loginDialog;
    public final void dismissLoginDialog()
    {
        if(loginDialog != null)
        {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

	public final void dismissProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Flagged tracks are looked up in trackDao by the id cast to int, and all others in raceDao by
	 * the full id. Any cache hit draws the path and returns. A miss, or an exception from a DAO,
	 * falls through to requestSelectedPath. The flagged branch prunes old entries before the
	 * lookup, while the other branch prunes after its update.
	 */
	public final void loadCachedPath()
	{
		if(selectedTrack.flagged)
		{
			Cache_Room ch = CacheDatabase.getDatabase(getApplicationContext());

			try
			{
				// drop cached entries older than 180 days
				ch.trackDao().deleteBefore(System.currentTimeMillis() - 15552000000L);
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			BinaryRecord bt = null;
			try
			{
				bt = ch.trackDao().findByRaceId((int)selectedTrack.id);
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			if (bt != null)
			{
				drawPath(bt.payload);
				return;
			}
		}
		else
		{
			Cache_Room ch = CacheDatabase.getDatabase(getApplicationContext());
			TimedBlob bt = null;
			try
			{
				bt = ch.raceDao().findById(selectedTrack.id);
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			if(bt != null)
			{
				// The timestamp is refreshed to now before deleteBefore runs, so the same call
				// cannot prune the entry just viewed and recently viewed paths stay in the cache.
				bt.timeMillis = System.currentTimeMillis();
				try
				{
					ch.raceDao().update(bt);
					// drop cached entries older than 180 days
					ch.raceDao().deleteBefore(System.currentTimeMillis() - 15552000000L);
				}
				catch (Exception e)
				{
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				drawPath(bt.payload);
				return;
			}
		}
		requestSelectedPath();
	}

	/**
	 * Does nothing when the map reports no visible bounds.
	 */
	public final void refreshVisibleArea()
	{
		ViewportBounds v = mapController.getVisibleBounds();
		if(v != null)
			requestTracksInBounds((float)v.south, (float)v.west, (float)v.north, (float)v.east);
	}
	
	/**
	 * Time of the last bounds request that was sent; any call within 500 ms of it is dropped.
	 * Resetting it to 0 between the two halves of a split lets the second half get past the
	 * throttle.
	 */
	public long lastPathRequestTime;
	
	/**
	 * The last bounds that were sent, so an identical repeat can be skipped. Their starting value
	 * of 0 never matches a real request, because any edge equal to 0 is rejected below.
	 */
	public float lastSouth = 0f;
	public float lastWest = 0f;
	public float lastNorth = 0f;
	public float lastEast = 0f;
	/**
	 * Latitudes outside [-90, 90], inverted or zero-size boxes, and any edge exactly equal to 0
	 * are all rejected before any wrapping is done.
	 */
	public final void requestTracksInBounds(float south, float west, float north, float east)
	{
		if(south < -90f)
			return;
		if(south > 90f)
			return;
		if(north < -90f)
			return;
		if(north > 90f)
			return;
		if(south > north)
			return;
		if(west > east)
			return;
		if(south == 0f)
			return;
		if(north == 0f)
			return;
		if(west == 0f)
			return;
		if(east == 0f)
			return;
		if(south == north)
			return;
		if(west == east)
			return;

		// Both longitudes are shifted by whole turns while both lie past the same side. For
		// example, west 190 and east 200 become -170 and -160.
		while(west > 180f && east > 180f)
		{
			west -= 360f;
			east -= 360f;
		}
		while(west < -180f && east < -180f)
		{
			west += 360f;
			east += 360f;
		}
		// bounds crossing the antimeridian are requested as two halves
		if(west < -180f || west > 180f || east < -180f || east > 180f)
		{
			// Example: west 170 and east 190 are sent as 170..180 and then as -180..-170. Control
			// then falls through to the 500 ms check, which was just refreshed by the second half.
			if(east > 180f && east < 360f && west > 0 && west < 180f)
			{
				requestTracksInBounds(south, west, north, 180f);
				lastPathRequestTime = 0;
				requestTracksInBounds(south, -180f, north, east - 360f);
			}
			else if(west < -180f && west > -360f && east > -180 && east < 0)
			{
				// Example: west -190 and east -170 are sent as -180..-170 and then as 170..180.
				requestTracksInBounds(south, -180f, north, east);
				lastPathRequestTime = 0;
				requestTracksInBounds(south, west + 360f, north, 180f);
			}
			else
				return;
		}
		long w = System.currentTimeMillis();
		if(w - lastPathRequestTime < 500)
			return;
		lastPathRequestTime = w;
		
		// The time is already stamped at this point, so a duplicate box still restarts the 500 ms
		// window.
		if(lastSouth == south)
			if(lastWest == west)
				if(lastNorth == north)
					if(lastEast == east)
						return;
		
		lastSouth = south;
		lastWest = west;
		lastNorth = north;
		lastEast = east;

		// The packet is 17 bytes: command byte 62, then south, west, north and east as 4-byte
		// floats from MapUtils, placed at offsets 1, 5, 9 and 13.
		byte[] packet = new byte[17];
		packet[0] = MapUtils.intToBytes(62)[0];
		System.arraycopy(MapUtils.floatToBytes(south), 0, packet, 1, 4);
		System.arraycopy(MapUtils.floatToBytes(west), 0, packet, 5, 4);
		System.arraycopy(MapUtils.floatToBytes(north), 0, packet, 9, 4);
		System.arraycopy(MapUtils.floatToBytes(east), 0, packet, 13, 4);
	
		cancelPathRequest();
		// Unlike requestSelectedPath, this session is given an empty title and a null progress
		// listener.
		pathRequest = new TransferSession(this,  "", 
				packet, 3, 1000, 1000, null, 0, false);
	}
	
	/**
	 * The packet is 5 bytes: command byte 65, then 4 bytes taken from longToBytes of the id. A
	 * flagged track has bit 31 set, so id 5 becomes 0x80000005. The listener shows the failure
	 * toast on every onProgress call, whatever the code.
	 */
	public final void requestSelectedPath()
	{
		byte[] packet = new byte[5];
		packet[0] = MapUtils.intToBytes(65)[0];
		long id = selectedTrack.id;
		// the high bit marks a flagged track
		if(selectedTrack.flagged)
			id |= 0x80000000L;
		System.arraycopy(MapUtils.longToBytes(id), 0, packet, 1, 4);
		
		cancelPathRequest();
		pathRequest = TransferSession.startQueued(this, getString(R.string.path_loading_title), 
				packet, 3, 1500, 1000, new TransferSession.ProgressListener()
				{
					@Override
					public void onProgress(int code) 
					{
						Toast.makeText(SearchTracksOnMap_Activity.this, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();	
					}
				}, 0, true, new Handler(Looper.getMainLooper()));
	}
	
	/**
	 * Moves the map only when a tracker exists and already has a fix; otherwise the move waits for
	 * locationReceived.
	 */
	public final void moveToCurrentLocation()
	{
		if(locationListener != null)
		{
			Location location = locationListener.lastKnownLocation();
			if(location != null)
			{
				mapController.setCenterAndZoom(location.getLatitude(), location.getLongitude(), 10);
				refreshVisibleArea();
			}
		}
	}
	
	/**
	 * The popup is filled with the label, rank divided by 1000 (12500 gives 12.5), and score and
	 * level followed by " m". It is measured at exactly 150 dp wide and rendered off-screen to a
	 * bitmap placed at the track point. measure must run before createBitmap, which needs the
	 * measured size, and layout must run before draw.
	 */
	public final void addTrackMarker(FlaggedRideSample track)
	{
		LinearLayout lat = (LinearLayout) getLayoutInflater().inflate(R.layout.map_popup, null);
		
		TextView name = (TextView)lat.findViewById(R.id.trackName_TextView);
		name.setText(track.label);

		float dimension = getResources().getDisplayMetrics().density * 150;
		
		TextView distance = (TextView)lat.findViewById(R.id.distance_TextView);
		distance.setText(getString(R.string.tracks_on_map_track_name, track.rank / 1000f));
		
		TextView ceg = (TextView)lat.findViewById(R.id.ceg_TextView);
		ceg.setText(track.score + " m");
		
		TextView cel = (TextView)lat.findViewById(R.id.cel_TextView);
		cel.setText(track.level + " m");
		
		lat.measure(View.MeasureSpec.makeMeasureSpec((int)dimension, View.MeasureSpec.EXACTLY), LinearLayout.LayoutParams.WRAP_CONTENT);
	    Bitmap b = Bitmap.createBitmap(lat.getMeasuredWidth(), lat.getMeasuredHeight(), Bitmap.Config.ARGB_8888);  
	    Canvas c = new Canvas(b);
	    lat.layout(0, 0, lat.getMeasuredWidth(), lat.getMeasuredHeight());
	    lat.draw(c);
	    
		MapOverlayController overlay = mapController.map;
		if (overlay != null)
		{
			overlay.showPopup(b, (float)track.point.latitude, (float)track.point.longitude);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_track_on_map);

		altitudeChart = findViewById(R.id.altitude_LineChart);
		RelativeLayout mapPlaceHolder = (RelativeLayout) findViewById(R.id.mapPlaceHolder_RelativeLayout);

		mapController = new MapViewHelper(1, this, mapPlaceHolder, 
				new MapViewHelper.MapViewDelegate()
		{
			@Override
			public void onCameraMoveStarted()
			{ }
			
			// Finds the track whose trackIndex equals the cluster id. Without a label its details
			// are still unknown, so a 5-byte packet with code 63 and the id is sent straight
			// through UdpClient, and reply 57 later fills the fields and loads the path. With a
			// label, the path and popup are shown at once.
			@Override
			public void onStateChanged(int clusterId)
			{
				for(FlaggedRideSample tm : tracks)
				{
					if(tm.trackIndex == clusterId)
					{
						selectedTrack = tm;

						if(tm.label == null)
						{
							byte[] packet = new byte[5];
							packet[0] = MapUtils.intToBytes(63)[0];
							System.arraycopy(MapUtils.longToBytes(selectedTrack.id), 0, packet, 1, 4);
					        UdpClient.getInstance().sendPacket(packet);
						}
						else
						{
							loadCachedPath();
							addTrackMarker(tm);
						}
						return;
					}
				}
			}

			@Override
			public void onRotateBegin()
			{
			}

			// With a track selected and tier data present, the track is returned as a Track extra
			// with RESULT_OK: rank becomes distance, score becomes ascent, level becomes descent
			// and flagged becomes isRace. Without tier data, a login confirm dialog replaces any
			// earlier one.
			@Override
			public void onMapLoaded()
			{
				if (selectedTrack == null)
					return;

				if (TierStateManager.getInstance().hasTierData())
				{
					Track tr = new Track();
					tr.id = selectedTrack.id;
					tr.distance = selectedTrack.rank;
					tr.ascent = selectedTrack.score;
					tr.descent = selectedTrack.level;

					tr.isRace = selectedTrack.flagged;
					tr.name = selectedTrack.label;

					Intent intent = new Intent();
					intent.putExtra("track", tr);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				else
				{
					dismissLoginDialog();
					loginDialog = new ConfirmDialog();
					loginDialog.configure
					(
							getString(R.string.need_to_login_title),
							getString(R.string.need_to_login_description),
							getString(R.string.need_to_login_yes),
							getString(R.string.need_to_login_no),
							new SearchMapLoginResultListener(SearchTracksOnMap_Activity.this)
					);
					loginDialog.show(getSupportFragmentManager(), "GenericBinaryPopupFragment");
				}
			}

			@Override
			public void onCameraIdle()
			{ }

			@Override
			public void onCameraChanged(double newZoom, double rotation, double south, double west, double north, double east, boolean isZoomAction)
			{
				// Only camera changes marked as zoom actions send a new bounds request.
				if(isZoomAction)
				{
					requestTracksInBounds((float)south, (float)west, (float)north, (float)east);
				}
			}

			@Override
			public void onBearingChanged(double newBearing)
			{}

			@Override
			public void onCenterChanged(double lat, double lon)
			{
				// Any center change drops the selection and clears the path, popup and chart.
				// Replies 57 and 58 that arrive afterwards then take their null-selection
				// branches.
				selectedTrack = null;
				MapOverlayController overlay = mapController.map;
				if (overlay != null)
				{
					overlay.clearTrack();
				}
				overlay = mapController.map;
				if (overlay != null)
				{
					overlay.clearPopup();
				}
				altitudeChart.setVisibility(View.GONE);
			}
		}, new LocationCheckCallback(this));

		MapOverlayController overlay = mapController.map;
		if (overlay != null)
		{
			// apply the minimum zoom now, or once the map surface is ready
			MapboxMap surface = overlay.mapController;
			if (surface == null)
				overlay.pendingActions.add(new ZoomTask(overlay, 3.0));
			else
				surface.setMinZoomPreference(3.0);
		}

		mapController.onCreate(savedInstanceState);

		// The banner is created only when the tier state reports that it has expired.
		if(TierState.getInstance().isExpired())
		{
			LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.adPlaceHolder);
			adPlaceHolder.setVisibility(View.VISIBLE);
			adView = AdsManager.getInstance(getApplicationContext()).createBanner(getApplicationContext(), adPlaceHolder, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		}
	}
	
	@Override
	public void onDestroy()
	{
		mapController.onDestroy();
		
		if(adView != null)
			adView.destroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapController.onLowMemory();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Unregistering from UdpClient and closing the request stop replies, and onMessageReceived
		// also checks paused as a second guard. onResume registers again but does not restart
		// location tracking.
		mapController.onPause();
		
		UdpClient.getInstance().unregister(this);
		cancelPathRequest();
		
		dismissProgressDialog();
        dismissLoginDialog();
		stopLocationListener();
		
		if(adView != null)
			adView.pause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An empty result array is ignored. A grantResults[0] of 0 equals PERMISSION_GRANTED: any
		// old tracker is replaced, the last known location is tried, and network and GPS updates
		// are started. A denial only requests tracks for the current view.
		if(grantResults.length > 0)
		{
			if(grantResults[0] == 0)
			{
				showLocationDialog();
				stopLocationListener();
				locationListener = new GpsTracker(this, this);
				moveToCurrentLocation();
				locationListener.startNetwork(0);
				locationListener.startGps(0);
			}
			else if(grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				stopLocationListener();
				refreshVisibleArea();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		mapController.onResume();

		UdpClient.getInstance().register(this);

		if(adView != null)
			adView.resume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		mapController.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mapController.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		mapController.onStop();
	}

	@Override
	public void locationReceived(Location location, int GpsSatellites, boolean elevation)
	{
		// The first fix closes the dialog, centers the map at zoom 10, requests tracks and stops
		// the tracker, so each tracker delivers only one fix here.
		dismissProgressDialog();
		
		mapController.setCenterAndZoom(location.getLatitude(), location.getLongitude(), 10);
		refreshVisibleArea();
		
		stopLocationListener();
	}
	
	@Override
	public void providerEnabled()
	{}

	@Override
	public void providerDisabled()
	{}
	
	@Override
	public void satellitesChanged(int satellites) 
	{}
	
	@Override
	public void onUpdate()
	{}
	
	@Override
	public void onMessageReceived(Message msg)
	{
		if(this.paused)
			return;

		switch (msg.what)
		{
			// tracks inside the requested bounds, 12 bytes each
			case 56:
			{
				if(pathRequest != null)
					pathRequest.close();
				
				Bundle b = msg.getData();
				byte[] data = b.getByteArray("bundleData");
				
				// msg.arg2 gives the entry count. Each 12-byte entry holds an unsigned int at 12*i
				// and floats at +4 and +8, so entry 2 covers bytes 24 to 35.
				for(int i = 0; i < msg.arg2; i++)
				{
					FlaggedRideSample tm = new FlaggedRideSample(MapUtils.readUnsignedInt(data, 12 * i), MapUtils.readFloat(data, 12 * i + 4), MapUtils.readFloat(data, 12 * i + 8));
					boolean add = true;
					
					// A sample is skipped when any known track has both the same id and flag, or
					// the same latitude and longitude. Otherwise it is stored, given a cluster
					// marker, and the map is refreshed.
					for(FlaggedRideSample tm2 : tracks)
					{
						if(tm2.id != tm.id || tm2.flagged != tm.flagged)
							if(tm2.point.latitude != tm.point.latitude || tm2.point.longitude != tm.point.longitude)
								continue;
						
						add = false;
						break;
					}
					if(add)
					{
						tracks.add(tm);
						
						MapOverlayController overlay = mapController.map;
						if (overlay != null)
						{
							overlay.addClusterMarker(this, tm);
						}
						mapController.updateMapFromMainThread();
					}
				}
				break;
			}
			
			// details of the selected track
			case 57:
			{
				if(selectedTrack == null)
					break;
				
				Bundle b = msg.getData();
				byte[] data = b.getByteArray("bundleData");
				
				// Only the first track with a matching id is updated; the flag is not compared.
				// loadCachedPath runs before the fields below are read. The details layout is: a
				// 3-byte rank at 0, shorts at 3 and 5, a label length byte at 7, and the label
				// from byte 8.
				for(FlaggedRideSample tm2 : tracks)
				{
					if(tm2.id != selectedTrack.id)
						continue;
					
					loadCachedPath();
					
					tm2.rank = MapUtils.readUnsignedInt24(data, 0);
					tm2.score = MapUtils.readUnsignedShort(data, 3);
					tm2.level = MapUtils.readUnsignedShort(data, 5);
					tm2.label = MapUtils.readString(data, 8, MapUtils.readUnsignedByte(data, 7));
					
					addTrackMarker(tm2);
					break;
				}
				break;
			}
			
			// compressed path of the selected track
			case 58:
			{
				if(pathRequest != null)
					pathRequest.cancel();

				// An arg1 of 0 or a cleared selection shows the no-path toast and closes the
				// session dialog without touching the cache.
				if(msg.arg1 == 0 || selectedTrack == null)
				{
					Toast.makeText(this, getString(R.string.no_path_for_this_event), Toast.LENGTH_SHORT).show();
					if(pathRequest != null)
						pathRequest.dismissDialog();
					break;
				}
				
				byte[] decodedTrackFile = null;
				
				Bundle b = msg.getData();
				int uncompressedLen = b.getInt("uncompressedSize");
				
				byte[] compressed = b.getByteArray("compressedData");

	            // A negative size leaves the buffer null. An OutOfMemoryError for a huge size is
	            // caught and also leaves it null. Both cases end in the failure toast, as does
	            // inflatesToLength returning false.
	            if(uncompressedLen >= 0)
	            {
	            	try
	            	{
	            		decodedTrackFile = new byte[uncompressedLen];
	            	}
	            	catch (OutOfMemoryError e)
	            	{
	            		decodedTrackFile = null;
	            	}
	            }
	            if(decodedTrackFile == null || !MapUtils.inflatesToLength(compressed, decodedTrackFile))
	            	{
	            	Toast.makeText(this, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
	            	}
	            else
				{
					// The path is stored under the same DAO and key that loadCachedPath reads, so
					// the next selection of this track is served from the cache. A failed insert
					// is logged, and the path is still drawn.
					Cache_Room ch = CacheDatabase.getDatabase(getApplicationContext());

					if (selectedTrack.flagged)
					{
						BinaryRecord blob = new BinaryRecord((int)selectedTrack.id, decodedTrackFile, System.currentTimeMillis());
						try
						{
							ch.trackDao().insert(blob);
						}
						catch (Exception e)
						{
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					else
					{
						TimedBlob blob = new TimedBlob(selectedTrack.id, decodedTrackFile, System.currentTimeMillis());
						try
						{
							ch.raceDao().insert(blob);
						}
						catch (Exception e)
						{
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}

					drawPath(decodedTrackFile);
	            }

				// Reached after both a successful draw and an inflate failure, so the session
				// dialog is closed in either case.
				if(pathRequest != null)
					pathRequest.dismissDialog();
	            break;
			}
		}
	}
}
