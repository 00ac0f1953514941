/*
 * Finds the sites TableLayout once, at construction, so binding code reaches it through getTable
 * without another lookup.
 */
package statscards;

import android.view.View;
import android.widget.TableLayout;

import com.cyratix.R;

/**
 * Websites card: a table of the sites pages were added from.
 */
public class WebsitesViewHolder extends StatsCardViewHolder {
    private TableLayout table;

    public WebsitesViewHolder(View itemView) {
        super(itemView);
        table = (TableLayout) itemView.findViewById(R.id.sites_table);
    }

    public TableLayout getTable() {
        return table;
    }
}
