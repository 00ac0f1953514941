/*
 * Rounds the axis value to the nearest int and looks that key up in the map given at construction,
 * so 2.9 reads key 3; a key without a label gives an empty string.
 */
package b5;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Map;

/**
 * Axis labels looked up by the whole x value; values without a label get none.
 */
public class IndexAxisFormatter implements IAxisValueFormatter {
    private Map<Integer, String> labels;

    public IndexAxisFormatter(Map<Integer, String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String label = labels.get(Math.round(value));
        return label == null ? "" : label;
    }
}
