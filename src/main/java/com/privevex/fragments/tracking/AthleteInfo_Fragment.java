/*
 * Shows one RideSnapshot as a name line, a progress track with a marker, numeric readouts, a
 * staleness note and a heart readout. setActivity stores the race values and calls bindActivity at
 * once if the layout has been measured. Otherwise it keeps a weak reference that the global layout
 * listener binds after the root view gets a width. bindActivity relies on trackWidth and
 * maxMarkerX from that measurement to size the track.
 */
package com.privevex.fragments.tracking;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.privevex.R;

import app.map.BaseFragment;
import app.ride.RideSnapshot;
import app.util.ServerClock;

public class AthleteInfo_Fragment extends BaseFragment {
    public TextView personalInfoText, heartText, distanceText, altitudeText, averagePaceText, averageSpeedText,
            instantaneousPaceText, instantaneousSpeedText, gainText, lossText, slopeText, verticalSpeedText, coordinatesText, ageText;
    public View completedView, remainingView;
    public ImageView markerImage;

    public LinearLayout heartLayout;
    public RelativeLayout racePercentageLayout;
    public View rootView;

    /**
     * Only a value above zero turns on the progress track and percentage; otherwise only metres
     * are shown.
     */
    public float raceDistance;
    /**
     * Treated as a fraction: it is multiplied by the pixel widths and by 100 for the percentage.
     */
    public float progress;

    /**
     * Added to the snapshot timestamp divided by 1000 to get the time of the last update.
     */
    public long startTime;

    /**
     * Weak, so a pending snapshot is not kept alive. If it is collected before layout, nothing is
     * bound until the next setActivity.
     */
    public WeakReference<RideSnapshot> activityRef;

    public int trackWidth = 0;
    /**
     * The furthest x the marker may reach while staying inside the track. For example, a 1080 px
     * root and a 40 px marker give 1040.
     */
    public int maxMarkerX = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tracking_athlete_info, container, false);

        completedView = rootView.findViewById(R.id.completedPercentage_View);
        remainingView = rootView.findViewById(R.id.remainingPercentage_View);
        ImageView finishImage = rootView.findViewById(R.id.racePercentageFinish_ImageView);
        markerImage = rootView.findViewById(R.id.racePercentageMarker_ImageView);
        personalInfoText = rootView.findViewById(R.id.personalInfo_TextView);
        heartLayout = rootView.findViewById(R.id.heart_LinearLayout);
        heartText = rootView.findViewById(R.id.heart_TextView);
        distanceText = rootView.findViewById(R.id.distance_TextView);
        altitudeText = rootView.findViewById(R.id.altitude_TextView);
        averagePaceText = rootView.findViewById(R.id.averagePace_TextView);
        averageSpeedText = rootView.findViewById(R.id.averageSpeed_TextView);
        instantaneousPaceText = rootView.findViewById(R.id.instantaneousPace_TextView);
        instantaneousSpeedText = rootView.findViewById(R.id.instantaneousSpeed_TextView);
        gainText = rootView.findViewById(R.id.CEG_TextView);
        lossText = rootView.findViewById(R.id.CEL_TextView);
        slopeText = rootView.findViewById(R.id.slope_TextView);
        verticalSpeedText = rootView.findViewById(R.id.verticalSpeed_TextView);
        coordinatesText = rootView.findViewById(R.id.coordinates_TextView);
        ageText = rootView.findViewById(R.id.age_TextView);
        racePercentageLayout = rootView.findViewById(R.id.racePercentage_RelativeLayout);
        // SRC_IN replaces the drawable's colours with the end colour while keeping its alpha.
        finishImage.getDrawable().setColorFilter(getResources().getColor(R.color.map_end), PorterDuff.Mode.SRC_IN);



        // Fires on each layout pass until the root has a non-zero width.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                trackWidth = rootView.getWidth();
                maxMarkerX = trackWidth - markerImage.getWidth();
                if (trackWidth > 0) {
                    // The listener is removed only once a width exists, so early zero-width passes
                    // keep it registered.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (activityRef != null) {
                        RideSnapshot activity = activityRef.get();
                        if (activity != null)
                            bindActivity(activity);
                    }
                }
            }
        });

        return rootView;
    }

    public final void bindActivity(RideSnapshot activity) {
        // Non-empty parts are joined with " - ". For example, "Ana", an empty last name, "F" and
        // "V1" give "Ana - F - V1". All four fields must be non-null.
        String name = activity.firstName;

        if(!activity.lastName.isEmpty()) {
            if(!name.isEmpty())
                name = name + " - ";
            name = name + activity.lastName;
        }
        if(!activity.sex.isEmpty()) {
            if(!name.isEmpty())
                name = name + " - ";
            name = name + activity.sex;
        }
        if(!activity.ageGroup.isEmpty()) {
            if(!name.isEmpty())
                name = name + " - ";
            name = name + activity.ageGroup;
        }

        personalInfoText.setText(name);
        if (raceDistance > 0) {
            // With trackWidth 1000, maxMarkerX 960 and progress 0.25, the completed part is 250 px
            // wide, the remaining part starts at x 250 with width 750, and the marker sits at 240.
            int completedWidth = (int)(trackWidth * progress);
            int markerX = (int)(maxMarkerX * progress);
            completedView.getLayoutParams().width = completedWidth;
            // Changing layout params has no visible effect until requestLayout is called.
            completedView.requestLayout();
            remainingView.setX(completedWidth);
            remainingView.getLayoutParams().width = trackWidth - completedWidth;
            remainingView.requestLayout();
            markerImage.setX(markerX);
            // The speed field is shown as whole metres with the percentage, for example "5000m
            // (25.0%)".
            distanceText.setText(String.format("%dm (%.1f%%)", (int)activity.speed, 100 * progress));
        } else {
            distanceText.setText((int)activity.speed + "m");
        }
        // Pace values of 60 or more are shown as the "- min/km" placeholder.
        averagePaceText.setText(activity.pace < 60 ? String.format("%.1f min/km", activity.pace) : "- min/km");
        averageSpeedText.setText(String.format("%.1f km/h", activity.instantSpeed));
        instantaneousPaceText.setText(activity.interval < 60 ? String.format("%.1f min/km", activity.interval) : "- min/km");
        instantaneousSpeedText.setText(String.format("%.1f km/h", activity.rpm));
        gainText.setText(String.format("+%d m", activity.power));
        lossText.setText(String.format("-%d m", activity.heartRate));
        altitudeText.setText(String.format("%d m", activity.cadence));
        coordinatesText.setText(getString(R.string.main_other_coord, String.format("%.5f", activity.currentPoint(false).latitude), String.format("%.5f", activity.currentPoint(false).longitude)));
        // Slope and vertical speed are shown only while rpm is positive and the smoothed rate is
        // non-zero; otherwise both show zero.
        if(activity.rpm > 0 && activity.smoothedRate != 0) {
            slopeText.setText(String.format("%+.1f%%", activity.smoothedRatio * 100));
            verticalSpeedText.setText(String.format("%+.0f m/h", activity.smoothedRate));
        } else {
            slopeText.setText("0%");
            verticalSpeedText.setText("0 m/h");
        }

        // The thresholds below treat this difference as seconds.
        long durationSinceLastUpdate = ServerClock.currentServerTime() - (activity.timestamp / 1000 + startTime);
        // Updates 15 seconds old or newer hide the note. At 3725 seconds the text is built with 1
        // hour and 2 minutes.
        if(durationSinceLastUpdate > 15) {
            ageText.setVisibility(View.VISIBLE);

            if (durationSinceLastUpdate < 60) {
                ageText.setText(getString(R.string.main_other_age_a_few_moments));
            } else if (durationSinceLastUpdate < 60 * 2) {
                ageText.setText(getString(R.string.main_other_age_1_m));
            } else if (durationSinceLastUpdate < 60 * 60) {
                long minutes = durationSinceLastUpdate / 60;
                ageText.setText(getString(R.string.main_other_age_more_than_1_m, minutes));
            } else {
                long hours = durationSinceLastUpdate / 3600;
                long minutes = (durationSinceLastUpdate % 3600) / 60;
                ageText.setText(getString(R.string.main_other_age_1_hour_and_more, hours, minutes));
            }
        } else {
            ageText.setVisibility(View.GONE);
        }

        // The heart readout takes the altitude field and is hidden when that value is zero or
        // negative.
        if(activity.altitude > 0) {
            heartText.setText(getString(R.string.main_other_heart_value, activity.altitude));
            heartLayout.setVisibility(View.VISIBLE);
        } else {
            heartLayout.setVisibility(View.GONE);
        }
    }

    public void setActivity(RideSnapshot activity, float raceDistance, float progress, long startTime) {
        this.raceDistance = raceDistance;
        this.progress = progress;
        this.startTime = startTime;

        // Binds now only when the layout has room for the marker; otherwise it leaves the snapshot
        // for the layout listener.
        if (maxMarkerX > 0) {
            bindActivity(activity);
        } else {
            activityRef = new WeakReference<>(activity);
        }
    }
}
