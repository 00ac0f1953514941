package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.x PieDataSet: the slices of a pie.
 */
public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {

    public PieDataSet(List<PieEntry> yVals, String label) {
        super(yVals, label);
    }

    /** Values are drawn inside their slices here, with no lines leading to them. */
    public void setValueLineColor(int color) {
    }
}
