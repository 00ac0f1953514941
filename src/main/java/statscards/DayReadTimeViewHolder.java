/*
 * Adds nothing to ReadingTimeViewHolder, so its layout needs the same chart and premium_button
 * ids.
 */
package statscards;

import android.view.View;

/**
 * Time-of-day card: pages read per hour of the day (premium); the same views as the
 * reading-time card.
 */
public class DayReadTimeViewHolder extends ReadingTimeViewHolder {

    public DayReadTimeViewHolder(View itemView) {
        super(itemView);
    }
}
