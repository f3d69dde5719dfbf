/*
 * Inflates the altitude layout and keeps its LineChart so other code can fill it; the field stays
 * null until onCreateView has run.
 */
package com.privevex.fragments.tracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.privevex.R;

import app.map.BaseFragment;

public class AltitudeProfile_Fragment extends BaseFragment {

    public LineChart chart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking_altitude, container, false);

        chart = view.findViewById(R.id.altitude_LineChart);

        return view;
    }
}
