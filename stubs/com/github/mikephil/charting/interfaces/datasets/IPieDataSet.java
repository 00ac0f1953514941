package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart 3.0.x IPieDataSet: a data set of pie slices.
 */
public interface IPieDataSet extends IDataSet<PieEntry> {
}
