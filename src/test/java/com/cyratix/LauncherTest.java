/*
 * Checks the two ways the launcher can start under Robolectric. With no stored session,
 * HomeActivity stays on its login form. With a page list already cached in the "response"
 * preferences, it forwards straight to UrlDisplayActivity and finishes itself. The second test
 * then builds the list screen from the very intent HomeActivity started, so the list gets the same
 * extras it would get on a device.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void withoutASessionTheLauncherShowsTheLoginForm() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button login = home.findViewById(R.id.loginButton);
        assertEquals(home.getString(R.string.login_button), login.getText().toString());
        // isShown is true only when the field and every ancestor are visible, so this fails if the
        // form is present but hidden.
        assertTrue(home.findViewById(R.id.userNameText).isShown());
    }

    @Test
    public void aCachedListOpensTheMainList() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the cached list is in place before the activity below is
        // built. The JSON holds one folder with one unread page.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson",
                "{\"userId\":\"1\",\"folders\":{\"1\":\"Read Later\"},\"userurls\":{\"1\":[{\"urlId\":\"101\","
                        + "\"url\":\"https://news.example.com/a\",\"urlTitle\":\"Cached page\",\"dateTime\":\"\","
                        + "\"pimage\":\"0\",\"author\":\"\",\"readTime\":\"3:00\",\"category\":\"News\",\"read\":0}]},"
                        + "\"highlights\":[{}],\"notes\":{}}").commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The shadow hands back the recorded start intent. It is null if the launcher started
        // nothing, and the next line would then throw.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(UrlDisplayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("customCall", false));
        assertTrue(home.isFinishing());

        UrlDisplayActivity list = Robolectric.buildActivity(UrlDisplayActivity.class, started).setup().get();
        // Runs work posted to the main looper, so the adapter is read only after that work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView pages = list.findViewById(android.R.id.list);
        // Header and footer views count as adapter items, so they are subtracted to leave page
        // rows only: one cached page must give 1.
        assertEquals(1, pages.getAdapter().getCount() - pages.getHeaderViewsCount() - pages.getFooterViewsCount());
    }
}
