/*
 * Runs when the map on SearchTracksOnMap_Activity is ready and starts locating the user, only once
 * per activity because of the trackingStarted flag. It takes one of three paths. It either asks
 * for fine-location permission, or asks the user to turn GPS on through a ConfirmDialog answered
 * by SearchMapConnectionListener, or shows the location dialog and starts a fresh GpsTracker.
 */
package app.activities.handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import app.dialog.ConfirmDialog;
import app.map2.MapViewHelper;
import app.ride.GpsTracker;

import com.privevex.R;
import com.privevex.activities.SearchTracksOnMap_Activity;

public final class LocationCheckCallback implements MapViewHelper.MapActionCallback {
    public final SearchTracksOnMap_Activity activity;
    public LocationCheckCallback(SearchTracksOnMap_Activity activityIn) {
        this.activity=activityIn;
    }
    @Override
    public final void onMapReady() {
        SearchTracksOnMap_Activity searchActivity =this.activity;
        // The flag is set before any work, so later map-ready calls do nothing, even while the
        // permission request is still open.
        if(!searchActivity.trackingStarted) {
            searchActivity.trackingStarted=true;
            // 1: permission requested, 2: GPS disabled, 0: ready to locate
            int permissionType = 1;
            // Runtime permission applies from API 23. Below API 23 the check is skipped.
            if (Build.VERSION.SDK_INT >= 23 && searchActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                String[] permissionArray=new String[1];
                permissionArray[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                // Request code 1 comes back with the answer in the activity's permission result
                // callback.
                searchActivity.requestPermissions(permissionArray, 1);
            } else if (!((LocationManager) searchActivity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps")) {
                permissionType = 2;
            } else {
                permissionType = 0;
            }
            if (permissionType == 1) {
                // waiting for the permission result
            } else if (permissionType == 2) {
                // The old dialog in loginDialog is dismissed before a new one replaces it.
                searchActivity.dismissLoginDialog();
                searchActivity.loginDialog = new ConfirmDialog();
                searchActivity.loginDialog.configure(searchActivity.getString(R.string.tracks_finding_location_no_gps_title), searchActivity.getString(R.string.tracks_finding_location_no_gps_description), searchActivity.getString(R.string.tracks_finding_location_no_gps_on), searchActivity.getString(R.string.tracks_finding_location_no_gps_skip), new SearchMapConnectionListener(searchActivity));
                searchActivity.loginDialog.show(searchActivity.getSupportFragmentManager(), "GenericBinaryDialog");
            } else {
                searchActivity.showLocationDialog();
                // The old listener is stopped before a new GpsTracker is created, so only one
                // tracker receives updates.
                searchActivity.stopLocationListener();
                searchActivity.locationListener = new GpsTracker(searchActivity, searchActivity);
                searchActivity.moveToCurrentLocation();
                searchActivity.locationListener.startNetwork(0L);
                searchActivity.locationListener.startGps(0L);
            }
        }
    }
}
