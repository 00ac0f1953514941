/*
 * Looks up the card's BarChart by R.id.chart once, when the holder is built, so binding code
 * reaches it through getChart without another lookup.
 */
package statscards;

import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.cyratix.R;

/**
 * Added/read card: pages added and read per month, as grouped bars.
 */
public class AddReadViewHolder extends StatsCardViewHolder {
    private BarChart chart;

    public AddReadViewHolder(View itemView) {
        super(itemView);
        chart = (BarChart) itemView.findViewById(R.id.chart);
    }

    public BarChart getChart() {
        return chart;
    }
}
