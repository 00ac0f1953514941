/*
 * Rounds the axis value to the nearest int and looks it up with
 * StatsConstants.readingTimeRanges.get; a null result gives an empty label.
 */
package b5;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import app.stats.StatsConstants;

/**
 * Axis labels of the reading-time chart: the minute range of each bucket ("0-5" ... "1hr+").
 */
public class ReadingTimeFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String label = StatsConstants.readingTimeRanges.get(Math.round(value));
        return label == null ? "" : label;
    }
}
