/*
 * Rounds each value to the nearest whole number for its label and returns an empty string when it
 * rounds to 0, so 0.4 shows nothing and 2.6 shows 3.
 */
package b5;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Values of the time-of-day chart: the number of pages read in that hour, as a whole number; an
 * hour without reads shows nothing.
 */
public class DayFormatter implements IValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        int count = Math.round(value);
        return count == 0 ? "" : String.valueOf(count);
    }
}
