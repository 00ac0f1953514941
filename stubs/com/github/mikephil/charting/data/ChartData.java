package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.x ChartData: the data sets a chart draws.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected List<T> mDataSets;

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** Sets the formatter of the value texts on every data set. */
    public void setValueFormatter(IValueFormatter f) {
        // A null formatter is passed on to every set here, while MPAndroidChart ignores null.
        for (T set : mDataSets) {
            set.setValueFormatter(f);
        }
    }
}
