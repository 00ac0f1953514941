package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for MPAndroidChart 3.0.x ViewPortHandler: the area of the chart view the data is drawn
 * in, handed to value formatters.
 */
public class ViewPortHandler {

    /**
     * Stays empty; MPAndroidChart sizes it.
     */
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
