package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart 3.0.x BarData: bar data sets with a common bar width (in x units),
 * which can be placed side by side in groups.
 */
public class BarData extends ChartData<IBarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Moves the i-th entry of every set into group i: groups start at fromX and follow each other,
     * each holding one bar per set, with barSpace around each bar and groupSpace around the group.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Groups even a single data set, unlike MPAndroidChart, which throws when fewer than two
        // sets are held.
        int maxEntryCount = 0;
        for (IBarDataSet set : mDataSets) {
            maxEntryCount = Math.max(maxEntryCount, set.getEntryCount());
        }

        for (int i = 0; i < maxEntryCount; i++) {
            fromX += groupSpace / 2f;
            for (IBarDataSet set : mDataSets) {
                fromX += barSpace / 2f + mBarWidth / 2f;
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(fromX);
                }
                fromX += mBarWidth / 2f + barSpace / 2f;
            }
            fromX += groupSpace / 2f;
        }
    }
}
