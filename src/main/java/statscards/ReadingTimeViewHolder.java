/*
 * Finds its bar chart and premium button once, at construction. DayReadTimeViewHolder inherits
 * both lookups unchanged, so the two cards rely on the same layout ids.
 */
package statscards;

import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.cyratix.R;

/**
 * Reading-time card: pages read per reading-time range (premium).
 */
public class ReadingTimeViewHolder extends StatsCardViewHolder {
    private BarChart chart;
    /**
     * Typed as View, so the layout may use any widget for premium_button.
     */
    private View premiumButton;

    public ReadingTimeViewHolder(View itemView) {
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
