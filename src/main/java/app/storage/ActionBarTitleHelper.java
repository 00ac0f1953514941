/*
 * Sets the activity's title through Activity.setTitle, which the action bar shows.
 */
package app.storage;

import android.app.Activity;

/**
 * Puts a screen's title in its action bar.
 */
public class ActionBarTitleHelper {

    public void setupActionBarTitle(Activity activity, String title) {
        activity.setTitle(title);
    }
}
