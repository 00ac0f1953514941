package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.x Legend: a row of colour boxes with labels under the chart.
 */
public class Legend extends ComponentBase {
}
