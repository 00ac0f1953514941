package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.x YAxis: the value axis on the left or right of a bar chart.
 */
public class YAxis extends AxisBase {
}
