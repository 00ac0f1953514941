/*
 * Finds the three count TextViews once, when the holder is built. Each cast throws
 * ClassCastException if the view under that id is not a TextView. An id missing from the layout
 * leaves its field null, and the getter then returns null.
 */
package statscards;

import android.view.View;
import android.widget.TextView;

import com.cyratix.R;

/**
 * Overview card: pages read, hours read and unread pages.
 */
public class OverviewViewHolder extends StatsCardViewHolder {
    private TextView readText;
    private TextView readHoursText;
    private TextView unreadText;

    public OverviewViewHolder(View itemView) {
        super(itemView);
        readText = (TextView) itemView.findViewById(R.id.stats_read_count);
        readHoursText = (TextView) itemView.findViewById(R.id.stats_readhours_count);
        unreadText = (TextView) itemView.findViewById(R.id.stats_unread_count);
    }

    public TextView getReadText() {
        return readText;
    }

    public TextView getReadHoursText() {
        return readHoursText;
    }

    public TextView getUnreadText() {
        return unreadText;
    }
}
