package statscards;

import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.cyratix.R;

/**
 * Time-of-day card: pages read per hour of the day (premium).
 */
public class DayReadTimeViewHolder extends StatsCardViewHolder {
    private BarChart chart;
    private View premiumButton;

    public DayReadTimeViewHolder(View itemView) {
        super(itemView);
        chart = (BarChart) itemView.findViewById(R.id.chart);
        premiumButton = itemView.findViewById(R.id.premium_button);
    }

    public BarChart getChart() {
        return chart;
    }

    public View getPremiumButton() {
        return premiumButton;
    }
}
