/*
 * BarData that also carries an x-axis formatter, so one object hands both the bar data sets and
 * the axis labels to the chart.
 */
package app.stats;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class StatsCombinedData extends BarData {
    /**
     * Stays null unless setXAxisFormatter is called.
     */
    private IAxisValueFormatter xAxisFormatter;

    public StatsCombinedData(IBarDataSet ... dataSets)
    {
        super(dataSets);

    }

    public IAxisValueFormatter getXAxisFormatter() {
        return xAxisFormatter;
    }

    public void setXAxisFormatter(IAxisValueFormatter xAxisFormatter) {
        this.xAxisFormatter = xAxisFormatter;
    }
}
