/*
 * Lets the user pick track search filters on range bars and passes the picks to the search
 * fragment when the dialog closes. As the user drags, each bar's listener writes its pin indices
 * straight into a public field. The fields start at their declared defaults unless the caller
 * changes them before showing. With showRaces set, a different layout is inflated and only the
 * distance, ceg and cel bars are wired, while the other fields keep their values. On any
 * dismissal, onDismiss copies all twenty-five fields into the owning TracksSearchFragment and asks
 * it to reset its results.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.tracks.menu.SearchCallback;
import app.tracks.menu.TracksSearchFragment;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

public class FilterDialog extends BaseDialogFragment {
    /**
     * Shared lower default for every two-pin range below.
     */
    public static final int ZERO = 0;
    /**
     * Two-pin ranges stored as left and right pin indices, starting at 0 and 4. onDismiss copies
     * them to the fragment's difficulty, level and scale filter pairs, in that order.
     */
    public int difficultyMin = ZERO;
    public int difficultyMax = 4;
    public int qualityMin = ZERO;
    public int qualityMax = 4;
    public int sceneryMin = ZERO;
    public int sceneryMax = 4;

    /**
     * Two-pin ranges starting at 0 and 8. onDismiss copies distance, ceg and cel to the fragment's
     * surface, terrain and rating filter pairs, in that order.
     */
    public int distanceMin = ZERO;
    public int distanceMax = 8;
    public int cegMin = ZERO;
    public int cegMax = 8;
    public int celMin = ZERO;
    public int celMax = 8;

    /**
     * Single-value levels, all starting at 1. Each holds the right pin index of a bar whose two
     * pins are placed on the same index.
     */
    public int tarmacLevel = 1;
    public int dirtLevel = 1;
    public int rocksLevel = 1;
    public int snowLevel = 1;
    public int cityLevel = 1;
    public int forestLevel = 1;
    public int mountainLevel = 1;
    public int desertLevel = 1;
    public int tunnelsLevel = 1;
    public int waterLevel = 1;
    public int heightsLevel = 1;
    public int weatherLevel = 1;
    public int raceLevel = 1;

    /**
     * Must be a SearchCallback, because onDismiss casts it to reach the owning fragment; any other
     * type fails there with a ClassCastException.
     */
    public FilterListener listener;
    /**
     * Chooses the races layout, which wires only the distance, ceg and cel bars.
     */
    public boolean showRaces;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sets the base fragment's cancelable flag. A dismissal by cancelling still reaches
        // onDismiss, which applies whatever values the bars hold at that moment.
        cancelable = true;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        View layout;
        // The context is cast to AppCompatActivity for its inflater, so this dialog can only be
        // built from such an activity.
        if (showRaces) {
            layout = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.dialog_filter_tracks_races, null);
        } else {
            layout = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.dialog_filter_tracks, null);
        }
        dialogBuilder.setView(layout);
        RangeBar distanceRangeBar = layout.findViewById(R.id.distance_RangeBar);
        // The listener is attached before the pins are placed. If placing the pins fires a change
        // event, that event writes back the same indices.
        distanceRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                          int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Both pin indices are kept, not the pin labels. Dragging to indices 2 and 6
                // stores distanceMin 2 and distanceMax 6.
                distanceMin = leftPinIndex;
                distanceMax = rightPinIndex;
            }
        });
        // Restores the last picked range, so reopening the dialog shows the previous selection
        // instead of the defaults.
        distanceRangeBar.setRangePinsByIndices(distanceMin, distanceMax);
        // The distance bar uses a shared singleton formatter for its pin labels.
        distanceRangeBar.setPinTextFormatter(DistanceLabelFormatter2.INSTANCE);

        RangeBar cegRangeBar = layout.findViewById(R.id.ceg_RangeBar);
        // Same pattern for the ceg range: both pin indices go into cegMin and cegMax, which
        // onDismiss sends on as the terrain pair.
        cegRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                          int rightPinIndex, String leftPinValue, String rightPinValue) {
                cegMin = leftPinIndex;
                cegMax = rightPinIndex;
            }
        });
        // Restores the ceg range before attaching its singleton label formatter.
        cegRangeBar.setRangePinsByIndices(cegMin, cegMax);
        cegRangeBar.setPinTextFormatter(DistanceLabelFormatter.INSTANCE);

        RangeBar celRangeBar = layout.findViewById(R.id.cel_RangeBar);
        // Same pattern for the cel range: its indices go into celMin and celMax, which onDismiss
        // sends on as the rating pair.
        celRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                          int rightPinIndex, String leftPinValue, String rightPinValue) {
                celMin = leftPinIndex;
                celMax = rightPinIndex;
            }
        });
        // Restores the cel range; this bar uses a third singleton formatter.
        celRangeBar.setRangePinsByIndices(celMin, celMax);
        celRangeBar.setPinTextFormatter(RangeBarDistanceFormatter.INSTANCE);

        // The level bars and the difficulty, quality and scenery ranges exist only in the non-race
        // layout. When showRaces is set, their fields are still copied on dismissal, unchanged.
        if (!showRaces) {
            RangeBar tarmacRangeBar = layout.findViewById(R.id.tarmac_RangeBar);
            tarmacRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // Only the right pin index is kept. A drag to index 3 sets tarmacLevel to 3,
                    // and onDismiss sends it on as filterMinLength.
                    tarmacLevel = rightPinIndex;
                }
            });
            // Both pins go on the same index, so the bar shows one value. Its formatter is a new
            // object that receives this dialog.
            tarmacRangeBar.setRangePinsByIndices(tarmacLevel, tarmacLevel);
            tarmacRangeBar.setPinTextFormatter(new TracksValuesRangeFormatter(this));

            RangeBar dirtRangeBar = layout.findViewById(R.id.dirt_RangeBar);
            dirtRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // dirtLevel is sent on as filterMinClimb.
                    dirtLevel = rightPinIndex;
                }
            });
            dirtRangeBar.setRangePinsByIndices(dirtLevel, dirtLevel);
            // Each level bar gets its own formatter class, constructed with this dialog.
            dirtRangeBar.setPinTextFormatter(new TracksValuesLabelFormatter(this));

            RangeBar rocksRangeBar = layout.findViewById(R.id.rocks_RangeBar);
            rocksRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // rocksLevel is sent on as filterMinWeather.
                    rocksLevel = rightPinIndex;
                }
            });
            rocksRangeBar.setRangePinsByIndices(rocksLevel, rocksLevel);
            rocksRangeBar.setPinTextFormatter(new ActivitySearchLabelFormatter(this));

            RangeBar snowRangeBar = layout.findViewById(R.id.snow_RangeBar);
            snowRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // snowLevel is sent on as filterMinTime.
                    snowLevel = rightPinIndex;
                }
            });
            snowRangeBar.setRangePinsByIndices(snowLevel, snowLevel);
            snowRangeBar.setPinTextFormatter(new RangeLabelFormatterAlt(this));

            RangeBar cityRangeBar = layout.findViewById(R.id.city_RangeBar);
            cityRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // cityLevel is sent on as filterMinSpeed.
                    cityLevel = rightPinIndex;
                }
            });
            cityRangeBar.setRangePinsByIndices(cityLevel, cityLevel);
            cityRangeBar.setPinTextFormatter(new RouteSearchLabelFormatter(this));

            RangeBar forestRangeBar = layout.findViewById(R.id.forest_RangeBar);
            forestRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // forestLevel is sent on as filterMinPace.
                    forestLevel = rightPinIndex;
                }
            });
            forestRangeBar.setRangePinsByIndices(forestLevel, forestLevel);
            forestRangeBar.setPinTextFormatter(new TracksValuesSliderFormatter(this));

            RangeBar mountainRangeBar = layout.findViewById(R.id.mountain_RangeBar);
            mountainRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // mountainLevel is sent on as filterMinCadence.
                    mountainLevel = rightPinIndex;
                }
            });
            mountainRangeBar.setRangePinsByIndices(mountainLevel, mountainLevel);
            mountainRangeBar.setPinTextFormatter(new TracksSearchLabelFormatter(this));

            RangeBar desertRangeBar = layout.findViewById(R.id.desert_RangeBar);
            desertRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // desertLevel is sent on as filterMinPower.
                    desertLevel = rightPinIndex;
                }
            });
            desertRangeBar.setRangePinsByIndices(desertLevel, desertLevel);
            desertRangeBar.setPinTextFormatter(new HistorySearchLabelFormatter(this));

            RangeBar tunnelsRangeBar = layout.findViewById(R.id.tunnels_RangeBar);
            tunnelsRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // tunnelsLevel is sent on as filterMinHeart.
                    tunnelsLevel = rightPinIndex;
                }
            });
            tunnelsRangeBar.setRangePinsByIndices(tunnelsLevel, tunnelsLevel);
            tunnelsRangeBar.setPinTextFormatter(new RangeLabelFormatter(this));

            RangeBar waterRangeBar = layout.findViewById(R.id.water_RangeBar);
            waterRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // waterLevel is sent on as filterMinAge.
                    waterLevel = rightPinIndex;
                }
            });
            waterRangeBar.setRangePinsByIndices(waterLevel, waterLevel);
            waterRangeBar.setPinTextFormatter(new TracksValuesTickFormatter(this));

            RangeBar heightsRangeBar = layout.findViewById(R.id.heights_RangeBar);
            heightsRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // heightsLevel is sent on as filterMinWind.
                    heightsLevel = rightPinIndex;
                }
            });
            heightsRangeBar.setRangePinsByIndices(heightsLevel, heightsLevel);
            heightsRangeBar.setPinTextFormatter(new TracksValuesBarFormatter(this));

            RangeBar weatherRangeBar = layout.findViewById(R.id.weather_RangeBar);
            weatherRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // weatherLevel is sent on as filterMinTemp.
                    weatherLevel = rightPinIndex;
                }
            });
            weatherRangeBar.setRangePinsByIndices(weatherLevel, weatherLevel);
            weatherRangeBar.setPinTextFormatter(new PerformanceSearchLabelFormatter(this));

            RangeBar raceRangeBar = layout.findViewById(R.id.race_RangeBar);
            raceRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // raceLevel is sent on as filterMinHumidity. It is set only from the non-race
                    // layout, despite its name.
                    raceLevel = rightPinIndex;
                }
            });
            raceRangeBar.setRangePinsByIndices(raceLevel, raceLevel);
            raceRangeBar.setPinTextFormatter(new TracksRaceLabelFormatter(this));

            RangeBar difficultyRangeBar = layout.findViewById(R.id.difficulty_RangeBar);
            // Difficulty is a true two-pin range, so both indices are stored.
            difficultyRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    difficultyMin = leftPinIndex;
                    difficultyMax = rightPinIndex;
                }
            });
            // Restores the difficulty range. No pin text formatter is set for this bar or the two
            // below.
            difficultyRangeBar.setRangePinsByIndices(difficultyMin, difficultyMax);

            RangeBar qualityRangeBar = layout.findViewById(R.id.quality_RangeBar);
            qualityRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // Quality indices are sent on as filterMinLevel and filterMaxLevel.
                    qualityMin = leftPinIndex;
                    qualityMax = rightPinIndex;
                }
            });
            qualityRangeBar.setRangePinsByIndices(qualityMin, qualityMax);

            RangeBar sceneryRangeBar = layout.findViewById(R.id.scenery_RangeBar);
            sceneryRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }

                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                }

                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // Scenery indices are sent on as filterMinScale and filterMaxScale.
                    sceneryMin = leftPinIndex;
                    sceneryMax = rightPinIndex;
                }
            });
            sceneryRangeBar.setRangePinsByIndices(sceneryMin, sceneryMax);
        }

        // The bars keep writing into the fields for as long as the dialog is open; nothing is read
        // back from the views at close.
        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Reaches the fragment through the listener's owner field, which must be non-null by now.
        TracksSearchFragment fragment = ((SearchCallback) listener).owner;
        // Copies all twenty-five values in a fixed pairing. Renaming a dialog field or a fragment
        // field means updating this mapping by hand.
        fragment.filterMinDifficulty = difficultyMin;
        fragment.filterMaxDifficulty = difficultyMax;
        fragment.filterMinLevel = qualityMin;
        fragment.filterMaxLevel = qualityMax;
        fragment.filterMinScale = sceneryMin;
        fragment.filterMaxScale = sceneryMax;
        fragment.filterMinSurface = distanceMin;
        fragment.filterMaxSurface = distanceMax;
        fragment.filterMinTerrain = cegMin;
        fragment.filterMaxTerrain = cegMax;
        fragment.filterMinRating = celMin;
        fragment.filterMaxRating = celMax;
        fragment.filterMinLength = tarmacLevel;
        fragment.filterMinClimb = dirtLevel;
        fragment.filterMinWeather = rocksLevel;
        fragment.filterMinTime = snowLevel;
        fragment.filterMinSpeed = cityLevel;
        fragment.filterMinPace = forestLevel;
        fragment.filterMinCadence = mountainLevel;
        fragment.filterMinPower = desertLevel;
        fragment.filterMinHeart = tunnelsLevel;
        fragment.filterMinAge = waterLevel;
        fragment.filterMinWind = heightsLevel;
        fragment.filterMinTemp = weatherLevel;
        fragment.filterMinHumidity = raceLevel;
        // Called after every field is written, so whatever it does with the filters sees the
        // complete new set.
        fragment.resetResults();
    }

    /**
     * Declares no methods. It serves only as the type of listener, which onDismiss casts to
     * SearchCallback.
     */
    public interface FilterListener {
    }
}
