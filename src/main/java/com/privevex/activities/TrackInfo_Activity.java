/*
 * Shows a track: its name, its distance, climb gain and climb loss figures, its path on a map with
 * start and stop markers, and an altitude chart. onCreate reads the values from the intent, binds
 * the views and builds a MapViewHelper with a TrackInfoLoader. populateChart draws a list of track
 * points, showLoadError shows a toast and closes the activity, and updateStats writes the text
 * fields. Every lifecycle callback here is forwarded to the map helper, and pause, resume and
 * destroy also reach the banner ad when one exists.
 */
package com.privevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import app.codec.MapUtils;
import app.activities.handlers.PausableActivity;
import app.activities.handlers.TrackInfoLoader;
import app.map2.LatLngPoint;
import app.map2.MapViewHelper;
import tracking.EncodedTrack;
import tracking.TrackPoint;
import app.tier.state.TierState;
import app.ads.AdsManager;

import com.github.mikephil.charting.charts.LineChart;
import com.privevex.R;

import java.util.ArrayList;

public class TrackInfo_Activity extends PausableActivity
{
	/**
	 * Default for the optional integer extras; a value of 0 makes updateStats show only the
	 * rounded total.
	 */
	public final static int DEFAULT_VALUE = 0;
	
	public boolean isRace;
	public long trackId;
	public String trackName;
	public LineChart altitudeChart;
	public MapViewHelper mapController;
	/**
	 * Totals that updateStats shows next to the intent's integer values, or alone when those are
	 * not positive.
	 */
	public double totalDistance = 0;
	public int distanceMeters;
	public double totalClimbGain = 0;
	public int climbGainMeters;
	public double totalClimbLoss = 0;
	public int climbLossMeters;
	public TextView nameView;
	public TextView distanceView;
	public TextView climbGainView;
	public TextView climbLossView;
	public AdView adView;
	
	/**
	 * Expects at least one point: the first and last points become the start and stop markers, and
	 * an empty list throws on get(0).
	 */
	public final void populateChart(EncodedTrack data) {
		int count = data.points.size();
		
		// Add track to map
		ArrayList<LatLngPoint> points = new ArrayList<>();
		for(TrackPoint p : data.points) {
			points.add(new LatLngPoint(p.latitude, p.longitude));
		}
		if(mapController.map != null) {
			mapController.map.drawTrack(this, points);
		}
		
		// Add start and stop point
		mapController.zoomToTrack();
		LatLngPoint pointStart = new LatLngPoint(data.points.get(0).latitude,
				data.points.get(0).longitude);
		LatLngPoint pointStop = new LatLngPoint(data.points.get(count - 1).latitude,
				data.points.get(count - 1).longitude);
		if(mapController.map != null) {
			mapController.map.addStartStopMarkers(this, pointStart, pointStop);
		}
		
		// Set altitude chart
		if(altitudeChart != null)
			MapUtils.setupAltitudeChart(this, altitudeChart, data.points);
	}
	
	public final void showLoadError() {
		Toast.makeText(this, R.string.training_load_file_error, Toast.LENGTH_LONG).show();
		// The activity closes after the toast, so nothing is shown for a track that failed to
		// load.
		finish();
	}
	
	/**
	 * When the intent value is positive both numbers are shown, e.g. distanceMeters 1200 with
	 * totalDistance 1187.6 gives "1200m (1188m)"; otherwise only the rounded total appears, as in
	 * "1188 m". Climb gain and climb loss follow the same rule.
	 */
	public final void updateStats() {
		//Set track name
		if(nameView != null)
			nameView.setText(trackName);
		
		//Set stats
		if(distanceView != null)
			distanceView.setText(distanceMeters > 0 ? String.format("%dm (%dm)", distanceMeters, Math.round(totalDistance)) : String.format("%d m", Math.round(totalDistance)));
		if(climbGainView != null)
			climbGainView.setText(climbGainMeters > 0 ? String.format("%dm (%dm)", climbGainMeters, Math.round(totalClimbGain)) : String.format("%d m", Math.round(totalClimbGain)));
		if(climbLossView != null)
			climbLossView.setText(climbLossMeters > 0 ? String.format("%dm (%dm)", climbLossMeters, Math.round(totalClimbLoss)) : String.format("%d m", Math.round(totalClimbLoss)));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//Call super method
		super.onCreate(savedInstanceState);
		
		//Get parameters
		Intent intent = getIntent();
		// Missing extras default to a race, id 0, a null name and 0 for each statistic.
		isRace = intent.getBooleanExtra("isRace", true);
		trackId = intent.getLongExtra("id", 0);
		trackName = intent.getStringExtra("name");
		distanceMeters = intent.getIntExtra("distance", TrackInfo_Activity.DEFAULT_VALUE);
		climbGainMeters = intent.getIntExtra("ceg", TrackInfo_Activity.DEFAULT_VALUE);
		climbLossMeters = intent.getIntExtra("cel", TrackInfo_Activity.DEFAULT_VALUE);
		
		//Set content
		setContentView(R.layout.activity_track_info);
		nameView = (TextView)findViewById(R.id.name_TextView);
		distanceView = (TextView)findViewById(R.id.distance_TextView);
		climbGainView = (TextView)findViewById(R.id.ceg_TextView);
		climbLossView = (TextView)findViewById(R.id.cel_TextView);
		altitudeChart = (LineChart)findViewById(R.id.altitude_LineChart);
		final RelativeLayout mapLayout = findViewById(R.id.mapPlaceHolder_RelativeLayout);
		mapController = new MapViewHelper(1, this, mapLayout, null, new TrackInfoLoader(this));
		
		//Execute map helper methods
		mapController.onCreate(savedInstanceState);
		
		//Bind advert layout
		if(TierState.getInstance().isExpired()) {
			// Show ad placeholder layout
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.adPlaceHolder);
			// The banner is created only for an expired tier; otherwise adView stays null and the
			// lifecycle methods skip it.
			adLayout.setVisibility(View.VISIBLE);
			
			// Create advert view
			adView = AdsManager.getInstance(getApplicationContext()).createBanner(
					getApplicationContext(), adLayout, "ca-app-pub-0000000000000000/0000000000");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapController.onPause();

		if(adView != null)
			adView.pause();
	}
	
	@Override
	public void onDestroy() {
		// Release the map views
		mapController.onDestroy();

		// Release ad view
		if(adView != null)
			adView.destroy();
		
		// The map and the ad are released first, while the activity has not yet been torn down.
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapController.onLowMemory();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mapController.onResume();
		if(adView != null)
			adView.resume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle setTo) {
		super.onSaveInstanceState(setTo);
		// Passes the same bundle so the map helper can store its own state in it.
		mapController.onSaveInstanceState(setTo);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mapController.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mapController.onStop();
	}
}
