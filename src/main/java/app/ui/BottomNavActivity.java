package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mobeta.android.dslv.DragSortListView;
import com.cyratix.HighlightsActivity;
import com.cyratix.NotesListActivity;
import com.cyratix.PlaylistActivity;
import com.cyratix.R;
import com.cyratix.UrlDisplayActivity;
import com.cyratix.stats.StatsActivity;
import com.source.CustomSwipeToRefresh;

/**
 * Base class for activities with a bottom navigation bar.
 * This class sets up the navigation menu and handles item selection.
 */
public abstract class BottomNavActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    protected BottomNavigationView bottomNavigation;

    /**
     * Get the height of the bottom navigation bar for margin adjustment.
     */
    private int getBottomNavHeight() {
        // Before layout getHeight() returns 0, which is still the case when onCreate calls this.
        // The fallback converts 56dp to pixels and rounds to nearest: density 1.33 gives 74.48 +
        // 0.5 = 74.98, truncated to 74.
        int height = bottomNavigation.getHeight();
        if (height == 0) {
            // If height hasn't been measured yet, estimate based on density
            // Standard bottom nav height is 56dp which is about 56 * density pixels
            float density = getResources().getDisplayMetrics().density;
            height = (int)(56 * density + 0.5f);
        }
        return height;
    }

    /**
     * Opens the appropriate section based on the selected navigation menu item ID.
     */
    private void openSection(int itemId) {
        // Any id other than these four leaves intent null, so nothing is started.
        Intent intent = null;

        if (itemId == R.id.highlights_nav) {
            intent = new Intent(this, HighlightsActivity.class);
        } else if (itemId == R.id.playlist_nav) {
            intent = new Intent(this, PlaylistActivity.class);
        } else if (itemId == R.id.notes_nav) {
            intent = new Intent(this, NotesListActivity.class);
        } else if (itemId == R.id.stats_nav) {
            intent = new Intent(this, StatsActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Set the main content layout resource ID in the subclass.
     */
    public abstract int getLayoutResId();

    /**
     * Adjust content margins to prevent content from being hidden behind bottom navigation.
     */
    private void adjustContentMargins() {
        // Only these five subclasses have their content moved; any other subclass keeps its layout
        // as it is. Each branch needs its view id in that subclass's layout, or findViewById
        // returns null and the next call throws.
        if (this instanceof com.cyratix.UrlDisplayActivity) {
            final CustomSwipeToRefresh swipeRefreshLayout = findViewById(R.id.main_swipe_refresh_layout);

            // New FrameLayout params replace the old ones, so margins or gravity set earlier on
            // the swipe layout are not kept.
            android.widget.FrameLayout.LayoutParams newParams =
                new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                );
            // Only set bottom margin to prevent content from going under bottom nav
            newParams.setMargins(0, 0, 0, getBottomNavHeight());
            swipeRefreshLayout.setLayoutParams(newParams);
        }
        else if (this instanceof com.cyratix.HighlightsActivity) {
            final RecyclerView recyclerView = findViewById(R.id.highlightListview);
            // The cast requires the list's parent to be a RelativeLayout. Only the four margins
            // are carried into the new params; layout rules on the old params are not copied.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Maintain existing margins while adding bottom nav height
            newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                params.bottomMargin + getBottomNavHeight());
            recyclerView.setLayoutParams(newParams);
        }
        else if (this instanceof com.cyratix.PlaylistActivity) {
            // Adjust ListView bottom margin
            final DragSortListView playlistView = findViewById(R.id.playlistview);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playlistView.getLayoutParams();
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Maintain existing margins while adding bottom nav height
            newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                params.bottomMargin + getBottomNavHeight());
            playlistView.setLayoutParams(newParams);

            // Adjust sticky footer position
            final RelativeLayout footer = findViewById(R.id.playlist_footer);
            RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
            // The footer's params are changed in place, so every call adds the height again. It
            // runs once per inflated layout, from onCreate.
            footerParams.bottomMargin += getBottomNavHeight();
            footer.setLayoutParams(footerParams);
        }
        else if (this instanceof com.cyratix.NotesListActivity) {
            final RecyclerView recyclerView = findViewById(R.id.notesListview);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // Maintain existing margins while adding bottom nav height
            newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                params.bottomMargin + getBottomNavHeight());
            recyclerView.setLayoutParams(newParams);
        }
        else if (this instanceof com.cyratix.stats.StatsActivity) {
            final RecyclerView recyclerView = findViewById(R.id.statsRecyclerView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // Maintain existing margins while adding bottom nav height
            newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                params.bottomMargin + getBottomNavHeight());
            recyclerView.setLayoutParams(newParams);
        }
    }

    /**
     * Restores the correct selection in the BottomNavigationView when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        restoreSelection();
    }

    /**
     * Restore the selection of the currently active menu item in the BottomNavigationView.
     */
    private void restoreSelection() {
        int selectedItemId = getSelectedItemId();
        setCheckedItem(selectedItemId);
    }

    /**
     * Subclasses must implement this method to return the ID of the currently selected menu item.
     */
    protected abstract int getSelectedItemId();

    /**
     * Handles item selections from the bottom navigation bar and navigates to the corresponding activity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // If urldisplay_nav is selected from UrlDisplayActivity itself, mark it as a repeated tap
        if (itemId == R.id.urldisplay_nav) {
            Intent intent = new Intent(BottomNavActivity.this, UrlDisplayActivity.class);
            if (this instanceof UrlDisplayActivity) {
                intent.putExtra("repeattap", true);
            }
            startActivity(intent);
        } else {
            // Other sections open 200 ms later, posted on the nav view, with itemId captured by
            // the lambda. Returning true lets the view show the tapped item as selected.
            bottomNavigation.postDelayed(() -> openSection(itemId), 200);
        }
        return true;
    }

    /**
     * Set the selected item in the BottomNavigationView.
     */
    void setCheckedItem(int itemId) {
        // findItem returns null for an id that is not in the menu, so getSelectedItemId must
        // return one of the menu's ids or this line throws.
        MenuItem item = bottomNavigation.getMenu().findItem(itemId);
        item.setChecked(true);
    }

    /**
     * Common setup for all bottom navigation activities.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The layout must be set before any findViewById, and
        // adjustContentMargins reads bottomNavigation's height, so it has to run last.
        super.onCreate(savedInstanceState);

        // Set content view first
        setContentView(getLayoutResId());

        // Find and setup bottom navigation
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // Adjust content margins to prevent overlap with bottom nav
        adjustContentMargins();
    }

    /**
     * Handle activity transitions.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Zero animation ids turn off the transition animation when this screen is left for
        // another section.
        overridePendingTransition(0, 0);
    }
}
