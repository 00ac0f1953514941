package app.stats;

import e1.BarData;
import f1.c_2;
import i1.IBarDataSet;

/**
 * Bar data that also carries the x-axis formatter its chart should use; the formatter stays null
 * until set.
 */
public class StatsCombinedData extends BarData {
    private c_2 xAxisFormatter;

    public StatsCombinedData(IBarDataSet ... dataSets)
    {
        super(dataSets);

    }

    public c_2 getXAxisFormatter() {
        return xAxisFormatter;
    }

    public void setXAxisFormatter(c_2 xAxisFormatter) {
        this.xAxisFormatter = xAxisFormatter;
    }
}
