/*
 * Robolectric tests for saving a link that another app shares into RLMenu, for the drawer's
 * feedback form and for the rating prompt. Each test gets a MainListFixture that already holds one
 * saved page (the kotlin URL), caches it and mounts external storage. share() builds a text/plain
 * SEND intent, checks that the manifest sends it to RLMenu, then runs the activity and lets its
 * network work and toast finish. The tests check server requests, the cached list, scheduled jobs
 * and toast text, because RLMenu finishes without showing a screen.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppFlow;

/** Saving a link shared from another app (RLMenu), the feedback form and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkJobsTest {

    /**
     * Built fresh in setUp for each test and stopped in tearDown.
     */
    private MainListFixture app;

    @Before
    public void setUp() throws Exception {
        app = new MainListFixture();
        // This URL is the one that the already-saved case shares again.
        app.page("1", "Kotlin coroutines explained", "https://dev.example.org/kotlin", "7:00", "");
        app.cache();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private RLMenu share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.cyratix")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Shared article");
        // Fails early if the intent filter stops sending text/plain SEND intents in this package
        // to RLMenu.
        assertEquals(RLMenu.class.getName(), app.context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        RLMenu menu = Robolectric.buildActivity(RLMenu.class, send).setup().get();
        // Gives the add request, the job scheduling and the toast time to complete before the
        // caller checks them.
        AppFlow.settle(1000);
        return menu;
    }

    @Test
    public void aSharedLinkIsCutFromTheTextSavedAndScheduledForDownload() {
        // Only the URL is taken from the surrounding words. It lands at pages index 1, after the
        // fixture's page at index 0.
        RLMenu menu = share("Worth a read: https://news.example.com/story-1 via a friend");
        assertTrue(app.received("oauth/add"));
        assertEquals("https://news.example.com/story-1", app.user.pages.get(1).get("url").getAsString());
        String urlId = app.user.pages.get(1).get("urlId").getAsString();
        // The new urlId must appear in the cached list and in the "urls" extra of a pending
        // download job.
        assertTrue(app.psjson().contains("\"" + urlId + "\""));
        assertTrue(ArticleUtils.isUrlSaved("https://news.example.com/story-1", app.context));
        assertTrue(((JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()
                .stream().anyMatch(j -> j.getExtras().getString("urls").contains(urlId)));
        assertEquals(app.context.getString(R.string.saveUrlNotify), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void anAlreadySavedLinkOrASignedOutUserIsTold() {
        // Sharing the fixture's own URL gives the url_exists toast and still finishes.
        RLMenu menu = share("https://dev.example.org/kotlin");
        assertEquals(app.context.getString(R.string.url_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());

        // Removing the access token makes the user signed out: the next share shows the login
        // message and never calls oauth/add.
        app.context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit().remove("accessToken").commit();
        share("https://news.example.com/other");
        assertEquals(app.context.getString(R.string.saveurl_login_message), ShadowToast.getTextOfLatestToast());
        assertFalse(app.received("oauth/add"));

        // A share without text, such as an image, is refused as no link.
        assertTrue(share(null).isFinishing());
        // A share with no text gives the invalid-link toast.
        assertEquals(app.context.getString(R.string.invalidlink_cantsave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerFeedbackFormSendsTheMessage() throws Exception {
        UrlDisplayActivity list = app.launch();
        // The help row opens a dialog whose custom view holds the feedbackText field.
        list.findViewById(R.id.helpNavRow).performClick();
        ((EditText) MainListFixture.latestDialog().getCustomView().findViewById(R.id.feedbackText)).setText("Love the app");
        MainListFixture.positive();
        AppFlow.settle(1000);
        // The message goes to the server with the text under "cmessage" and "Android : " plus the
        // email under "cname".
        assertEquals(1, app.servers.messages.size());
        assertEquals("Love the app", app.servers.messages.get(0).get("cmessage").get(0));
        assertEquals("Android : " + testsupport.Session.EMAIL, app.servers.messages.get(0).get("cname").get(0));
    }

    @Test
    public void theRatingPromptShowsOnReturnFromAPageOnceDue() throws Exception {
        // Install date and launch count as the rating library keeps them, due (21 days, 25 launches).
        app.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
                .putInt("android_rate_launch_times", 30).commit();
        // The prompt is due (30 days and 30 launches exceed the 21 and 25 named above), yet a
        // plain launch shows no dialog.
        UrlDisplayActivity list = app.launch();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Setting backfrom_page before onResume makes the list show the prompt and clear the flag.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putBoolean("backfrom_page", true).commit();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        AppFlow.idle();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.context).getBoolean("backfrom_page", true));
    }
}
