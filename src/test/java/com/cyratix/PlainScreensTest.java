/*
 * Checks two plain screens: PhoneTabActivity shows phonetab_text, and an ACTION_SEARCH intent for
 * this package resolves to SearchableActivity, which shows searchable_text.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    /**
     * Reads the first child of the content view as a TextView; a layout whose root is some other
     * view makes the cast throw.
     */
    private static String shownText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void phoneTabShowsItsLayout() {
        PhoneTabActivity activity = Robolectric.buildActivity(PhoneTabActivity.class).setup().get();
        assertEquals(activity.getString(R.string.phonetab_text), shownText(activity));
    }

    @Test
    public void searchIntentStartsSearchableScreen() {
        // The intent is first resolved through the package manager, which checks the manifest's
        // search filter, and only then started.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage("com.cyratix")
                .putExtra(SearchManager.QUERY, "kotlin");
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(search, 0);
        assertEquals(SearchableActivity.class.getName(), target.activityInfo.name);

        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        assertEquals(activity.getString(R.string.searchable_text), shownText(activity));
    }
}
