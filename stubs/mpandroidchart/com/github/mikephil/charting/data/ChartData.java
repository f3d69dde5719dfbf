package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData (the library is not served): the data sets a chart shows.
 */
public abstract class ChartData<T extends ILineDataSet> {

    protected final List<T> mDataSets = new ArrayList<>();

    public void addDataSet(T d) {
        if (d != null) {
            mDataSets.add(d);
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** Entries of all data sets together. */
    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
