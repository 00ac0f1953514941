/*
 * Robolectric tests that open the settings screen through the app's own navigation: launcher, main
 * list, then the drawer's Settings row. From there they drive the settings and help screens with
 * real clicks. setUp mounts external storage, starts the servers, signs in and seeds a cached page
 * list, and tearDown stops the servers. The helpers openSettings, clickPreference and press give
 * every test the same way in: open the screen, click a preference by key, then answer the dialog
 * that the click opened. Each helper runs posted work before it returns, so the assertions see
 * settled state.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyratix.kindle.KindleSetupActivity;
import com.cyratix.premium.PremiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.search.ArticleIndex;
import app.storage.StorageFiles;
import libs.mjn.prettydialog.PrettyDialog;
import premium.PremiumManager;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/**
 * The settings screen, opened from the main list's drawer, and the help screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Robolectric's application context; the tests read preferences, the job scheduler and
     * database paths through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown; JUnit makes a new test instance per method, so
     * each test gets its own servers.
     */
    private final StandInServers servers = new StandInServers();
    /**
     * The default preferences that the settings screen writes to; tests seed summaries here and
     * read toggles back from here.
     */
    private SharedPreferences defaults;

    @Before
    public void setUp() throws Exception {
        // Done before any screen is built, so code that checks the external storage state sees it
        // as mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers.start();
        // Needs the servers already started, since sign-in goes through servers.api.
        Session.signIn(context, servers.api);
        // Gives the main list a cached page list under "psjson", so the list opens with content
        // before the drawer is used.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit()
                .putString("psjson", AccountJobsTest.CACHED_LIST).commit();
        defaults = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Launcher, main list, then the drawer's Settings row. */
    static SettingsActivity openSettings() {
        // setup() takes the launcher through create, start and resume; each hop then uses
        // AppFlow.next to pick up the activity that the previous screen started, as the given
        // class.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        list.findViewById(R.id.settingsNavRow).performClick();
        return AppFlow.next(list, SettingsActivity.class);
    }

    /**
     * Walks the adapter rather than the child views, so preferences that are scrolled off screen
     * are still found. The instanceof check skips adapter items that are not Preferences.
     * Returning the Preference lets the caller read its summary after the click. A missing key
     * throws AssertionError, so the test fails at the call site instead of on a null.
     */
    static Preference clickPreference(ListView prefs, String key) {
        ListAdapter adapter = prefs.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                prefs.performItemClick(null, i, adapter.getItemId(i));
                // Runs the dialogs, activity starts and preference writes that the click posted,
                // before the caller checks them.
                AppFlow.idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void press(DialogAction action) {
        // The cast assumes the newest dialog is a MaterialDialog; call this only after a click
        // that opens one, or it throws ClassCastException.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(action).performClick();
        AppFlow.idle();
    }

    @Test
    public void settingsShowTheAccountSwitchEachOtherAndOpenTheirScreens() {
        // Written before the screen opens, so this summary must be read at creation; the textview
        // status at 114 is written after the screen opens, which checks that summaries follow
        // later preference changes.
        defaults.edit().putString("download_status_original", "2 of 3 pages saved").commit();
        SettingsActivity settings = openSettings();
        ListView prefs = settings.findViewById(android.R.id.list);

        assertEquals(Session.EMAIL, clickPreference(prefs, "account_name").getSummary().toString());
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("2 of 3 pages saved", fragment.findPreference("download_status_original").getSummary().toString());
        defaults.edit().putString("download_status_textview", "1 text view saved").commit();
        assertEquals("1 text view saved", fragment.findPreference("download_status_textview").getSummary().toString());

        // Both start off. Clicking continuous turns it on; clicking tilt-up then turns tilt-up on
        // and continuous off, so the two exclude each other.
        clickPreference(prefs, "autoscroll_continuous");
        clickPreference(prefs, "autoscroll_tiltup");
        assertTrue(defaults.getBoolean("autoscroll_tiltup", false));
        assertFalse(defaults.getBoolean("autoscroll_continuous", true));
        clickPreference(prefs, "scroll_volume");
        assertTrue(defaults.getBoolean("scroll_volume", false));

        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by the click just before it.
        clickPreference(prefs, "kindle_setup");
        assertEquals(KindleSetupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickPreference(prefs, "premium_item");
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A new menu is built each time because visibility is decided in onCreateOptionsMenu;
        // after grantPremium the upgrade item is hidden.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.ic_action_settings_upgrade).isVisible());
        settings.onOptionsItemSelected(menu.findItem(R.id.ic_action_settings_upgrade));
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        PremiumManager.grantPremium(context);
        menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.ic_action_settings_upgrade).isVisible());
    }

    @Test
    public void storageLocationChangeIsConfirmedMovesAndSchedulesTheDownload() throws Exception {
        // A saved page for "101" at storage location 1; whether this file survives shows whether
        // the pages were moved.
        File saved = new File(StorageFiles.getOrCreateDir("101", 1, context), "1011.html");
        assertTrue(saved.createNewFile());
        SettingsActivity settings = openSettings();
        ListView prefs = settings.findViewById(android.R.id.list);

        // First pass: pick item 0 in the list dialog, then refuse the confirm dialog; the value
        // stays "1" and the file stays where it is.
        clickPreference(prefs, "storage_location");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppFlow.idle();
        press(DialogAction.NEGATIVE);
        assertEquals("1", defaults.getString("storage_location", null));
        assertTrue(saved.exists());

        // Second pass confirms: the value becomes "0", the summary reads internal storage, the old
        // file is gone and a download job is pending.
        Preference storage = clickPreference(prefs, "storage_location");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppFlow.idle();
        press(DialogAction.POSITIVE);
        assertEquals("0", defaults.getString("storage_location", null));
        assertEquals(settings.getString(R.string.internal_storage), storage.getSummary().toString());
        assertFalse(saved.exists());
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // This ID must match the one the app uses when it schedules the download job;
        // getPendingJob returns null for any other ID.
        JobInfo job = jobs.getPendingJob(12376);
        assertNotNull(job);
        assertEquals("com.cyratix.sync.DownloadJobService", job.getService().getClassName());
    }

    @Test
    public void darkModeRestartsTheScreenWithTheDarkTheme() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings.findViewById(android.R.id.list), "dark_mode");
        // The click finishes this screen and starts a new one, so the dark theme is checked on the
        // restarted activity, not the old one.
        assertTrue(settings.isFinishing());
        assertEquals("nightmode", ArticleUtils.getNightModeJson(context, 0));
        SettingsActivity restarted = AppFlow.next(settings, SettingsActivity.class);
        assertTrue(restarted.darkTheme);

        // Restored after the process was gone, without the static it had: the fragment comes back too.
        android.os.Bundle state = new android.os.Bundle();
        // Clearing activeInstance before restoring from the bundle makes the new activity rebuild
        // its fragment from the saved state alone.
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(state);
        SettingsActivity.activeInstance = null;
        SettingsActivity restored = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
        assertEquals(Session.EMAIL, ((android.preference.PreferenceFragment) restored.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("account_name").getSummary().toString());
    }

    @Test
    public void fullTextSearchIsForPremiumOnlyAndBuildsAndDeletesTheIndex() throws Exception {
        SettingsActivity settings = openSettings();
        ListView prefs = settings.findViewById(android.R.id.list);
        // Without premium the click shows a PrettyDialog and leaves full_search false.
        clickPreference(prefs, "full_search");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        assertFalse(defaults.getBoolean("full_search", false));

        // Premium is set on the server and locally; 30 page directories (200 to 229) at the
        // current storage location give the index pages to scan.
        servers.api.setPremium(Session.EMAIL, true);
        PremiumManager.grantPremium(context);
        for (int i = 0; i < 30; i++) {
            StorageFiles.getOrCreateDir(String.valueOf(200 + i), StorageFiles.getStorageLocation(context), context);
        }
        clickPreference(prefs, "full_search");
        // Confirming the dialog turns the preference on and creates the ARTICLEDB database.
        press(DialogAction.POSITIVE);
        assertTrue(defaults.getBoolean("full_search", false));
        assertTrue(context.getDatabasePath("ARTICLEDB").exists());

        // Turning it off opens no dialog, so no press follows; the database file is deleted.
        clickPreference(prefs, "full_search");
        assertFalse(defaults.getBoolean("full_search", true));
        assertFalse(context.getDatabasePath("ARTICLEDB").exists());
        // Deleting a page afterwards still takes it out of the index.
        ArticleIndex.getInstance(context, true).remove("200");
    }

    @Test
    public void helpEntryOpensThreeTabsAndTheAppLink() {
        SettingsActivity settings = openSettings();
        clickPreference(settings.findViewById(android.R.id.list), "help");
        // The help screen is taken up only after the settings click has started it.
        InformationActivity help = AppFlow.next(settings, InformationActivity.class);

        ActionBar bar = help.getSupportActionBar();
        // Three tabs, with the FAQ tab at index 2; selecting it moves the pager to page 2.
        assertEquals(3, bar.getTabCount());
        assertEquals(help.getString(R.string.info_faqtab), bar.getTabAt(2).getText().toString());
        bar.selectTab(bar.getTabAt(2));
        ViewPager pager = help.findViewById(R.id.infoPager);
        assertEquals(2, pager.getCurrentItem());

        // Moving the pager back to page 0 must move the tab selection as well, so tabs and pager
        // are kept in step both ways.
        pager.setCurrentItem(0);
        AppFlow.idle();
        assertEquals(0, bar.getSelectedNavigationIndex());
        // The link's text is the app URL itself; clicking it sends ACTION_VIEW with that URL as
        // data.
        AccountJobsTest.viewWithText(pager, help.getString(R.string.app_url)).performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(help.getString(R.string.app_url)), link.getData());
    }
}
