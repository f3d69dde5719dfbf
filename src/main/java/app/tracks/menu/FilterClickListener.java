/*
 * Opens the track filter dialog when the filter button is clicked. It first closes any dialog the
 * fragment still holds, then copies the fragment's current filter bounds into the new dialog. The
 * chosen values come back through a SearchCallback bound to the same fragment.
 */
package app.tracks.menu;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.FilterDialog;

public final class FilterClickListener implements View.OnClickListener {

    public final TracksSearchFragment owner;

    public FilterClickListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        TracksSearchFragment f = owner;
        // Dismissing and clearing the old popup first keeps detailsPopup pointing at just one open
        // dialog.
        if (f.detailsPopup != null) {
            f.detailsPopup.dismiss();
            f.detailsPopup = null;
        }
        FilterDialog dialog = new FilterDialog();
        // The dialog is stored before it is shown, so the next click can find and dismiss it.
        f.detailsPopup = dialog;
        // Hand the current filter values over to the dialog
        dialog.showRaces = f.restrictToRaces;
        // The fragment and dialog fields are paired by position, not by name, such as
        // filterMinLength into tarmacLevel; any new filter must be added on both sides in the same
        // pairing.
        dialog.qualityMin = f.filterMinLevel;
        dialog.qualityMax = f.filterMaxLevel;
        dialog.difficultyMin = f.filterMinDifficulty;
        dialog.difficultyMax = f.filterMaxDifficulty;
        dialog.sceneryMin = f.filterMinScale;
        dialog.sceneryMax = f.filterMaxScale;
        dialog.distanceMin = f.filterMinSurface;
        dialog.distanceMax = f.filterMaxSurface;
        dialog.cegMin = f.filterMinTerrain;
        dialog.cegMax = f.filterMaxTerrain;
        dialog.celMin = f.filterMinRating;
        dialog.celMax = f.filterMaxRating;
        dialog.tarmacLevel = f.filterMinLength;
        dialog.dirtLevel = f.filterMinClimb;
        dialog.rocksLevel = f.filterMinWeather;
        dialog.snowLevel = f.filterMinTime;
        dialog.cityLevel = f.filterMinSpeed;
        dialog.forestLevel = f.filterMinPace;
        dialog.mountainLevel = f.filterMinCadence;
        dialog.desertLevel = f.filterMinPower;
        dialog.tunnelsLevel = f.filterMinHeart;
        dialog.waterLevel = f.filterMinAge;
        dialog.heightsLevel = f.filterMinWind;
        dialog.weatherLevel = f.filterMinTemp;
        dialog.raceLevel = f.filterMinHumidity;
        // Results from the dialog reach the fragment only through this callback.
        dialog.listener = new SearchCallback(f);

        // The cast needs the fragment's context to be an AppCompatActivity, or a
        // ClassCastException is thrown.
        f.detailsPopup.show(((AppCompatActivity) f.context).getSupportFragmentManager(), "FilterTracks_Dialog");
    }
}
