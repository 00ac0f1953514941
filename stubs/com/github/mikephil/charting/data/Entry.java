/*
 * No setY here, unlike MPAndroidChart's Entry.
 */
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 3.0.x Entry: one data point, an x position and a y value.
 */
public class Entry {

    private float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }
}
