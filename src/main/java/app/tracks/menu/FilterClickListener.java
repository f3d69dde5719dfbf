package app.tracks.menu;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.FilterDialog;

/**
 * Opens the filter dialog seeded with the fragment's current filter values.
 */
public final class FilterClickListener implements View.OnClickListener {

    public final TracksSearchFragment owner;

    public FilterClickListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        TracksSearchFragment f = owner;
        // Dismiss any open popup first so at most one dialog is shown and detailsPopup refers to
        // the visible one.
        if (f.detailsPopup != null) {
            f.detailsPopup.dismiss();
            f.detailsPopup = null;
        }
        FilterDialog dialog = new FilterDialog();
        f.detailsPopup = dialog;
        // Hand the current filter values over to the dialog
        dialog.restrictToRaces = f.restrictToRaces;
        dialog.filterMinLevel = f.filterMinLevel;
        dialog.filterMaxLevel = f.filterMaxLevel;
        dialog.filterMinDifficulty = f.filterMinDifficulty;
        dialog.filterMaxDifficulty = f.filterMaxDifficulty;
        dialog.filterMinScale = f.filterMinScale;
        dialog.filterMaxScale = f.filterMaxScale;
        dialog.filterMinSurface = f.filterMinSurface;
        dialog.filterMaxSurface = f.filterMaxSurface;
        dialog.filterMinTerrain = f.filterMinTerrain;
        dialog.filterMaxTerrain = f.filterMaxTerrain;
        dialog.filterMinRating = f.filterMinRating;
        dialog.filterMaxRating = f.filterMaxRating;
        dialog.filterMinLength = f.filterMinLength;
        dialog.filterMinClimb = f.filterMinClimb;
        dialog.filterMinWeather = f.filterMinWeather;
        dialog.filterMinTime = f.filterMinTime;
        dialog.filterMinSpeed = f.filterMinSpeed;
        dialog.filterMinPace = f.filterMinPace;
        dialog.filterMinCadence = f.filterMinCadence;
        dialog.filterMinPower = f.filterMinPower;
        dialog.filterMinHeart = f.filterMinHeart;
        dialog.filterMinAge = f.filterMinAge;
        dialog.filterMinWind = f.filterMinWind;
        dialog.filterMinTemp = f.filterMinTemp;
        dialog.filterMinHumidity = f.filterMinHumidity;
        // SearchCallback links the dialog back to this fragment.
        dialog.filterListener = new SearchCallback(f);

        // The context must be an AppCompatActivity. The tag names this dialog in the fragment
        // manager.
        f.detailsPopup.show(((AppCompatActivity) f.context).getSupportFragmentManager(), "FilterTracks_Dialog");
    }
}
