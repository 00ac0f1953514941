/*
 * Finds the pie chart and the premium button once, in the constructor, after the base class has
 * found the share button in the same item view.
 */
package statscards;

import android.view.View;

import com.github.mikephil.charting.charts.PieChart;
import com.cyratix.R;

/**
 * Category card: added pages per category, as a pie (premium).
 */
public class CategoryViewHolder extends StatsCardViewHolder {
    private PieChart chart;
    /**
     * Typed as a plain View, so any widget with the id premium_button fits here.
     */
    private View premiumButton;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        chart = (PieChart) itemView.findViewById(R.id.chart);
        premiumButton = itemView.findViewById(R.id.premium_button);
    }

    public PieChart getChart() {
        return chart;
    }

    public View getPremiumButton() {
        return premiumButton;
    }
}
