/*
 * Rounds each bar value half up to the nearest int, so 2.5 shows 3 and 0.2 shows 0; unlike
 * DayFormatter, zero is still shown.
 */
package b5;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar values as whole numbers ("3" rather than "3.0").
 */
public class WholeNumberFormatter implements IValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return String.valueOf(Math.round(value));
    }
}
