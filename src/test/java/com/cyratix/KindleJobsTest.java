/*
 * Tests the Kindle address setup screen and the screen that sends pages as a book, against local
 * servers started and signed into in setUp. Network state is switched through shadowed
 * connectivity, and API failures are forced by rewriting the cyratix.api.url system property.
 * Results are read from the "kindleprefs" address, the "syncJobJson" queue, the server's user
 * record, toasts and snackbars. Offline or failed saves and sends are queued as sync tasks instead
 * of being lost.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.cyratix.kindle.KindleBookActivity;
import com.cyratix.kindle.KindleSetupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import premium.PremiumManager;
import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/** Jobs of the Kindle screens: the address setup and sending pages as a book. */
@RunWith(RobolectricTestRunner.class)
public class KindleJobsTest {

    /**
     * Two addresses joined by a comma, the single string both the setup screen and the server
     * record hold.
     */
    private static final String TWO = "one@kindle.com,two@kindle.com";

    private final StandInServers servers = new StandInServers();
    private Context context;
    /**
     * Server-side record of the signed-in user; tests set its kindle address and read kindleSent.
     */
    private ApiStandIn.User user;

    @Before
    public void setUp() throws Exception {
        servers.start();
        context = RuntimeEnvironment.getApplication();
        user = Session.signIn(context, servers.api);
        // Online by default; offline tests call setOnline(false).
        setOnline(true);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Replaces the active network's capabilities: with WIFI transport the device counts as online,
     * and with an empty capability set it counts as offline.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Points the app at a path the stand-in answers with 404. */
    static void apiAnswersErrors() {
        // replace changes every "/api/" segment of the URL; the first test undoes this with the
        // reverse replace.
        System.setProperty("cyratix.api.url", System.getProperty("cyratix.api.url").replace("/api/", "/gone/"));
    }

    private String localAddress() {
        // The locally saved address string, or null when none is saved.
        return context.getSharedPreferences("kindleprefs", Context.MODE_PRIVATE).getString("kindle", null);
    }

    private String syncJobs() {
        // The queue's JSON text, or "" when nothing is queued.
        return context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE).getString("syncJobJson", "");
    }

    /** The setup screen as the settings' Kindle item opens it. */
    private KindleSetupActivity openSetupFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Finds the PreferenceFragment in android.R.id.content by calling
        // FragmentManager.findFragmentById reflectively, then fires the "kindle_setup" item's
        // click listener directly, as a tap would.
        Preference item = ReflectionHelpers.<android.preference.PreferenceFragment>callInstanceMethod(
                settings.getFragmentManager(), "findFragmentById",
                ReflectionHelpers.ClassParameter.from(int.class, android.R.id.content)).findPreference("kindle_setup");
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        KindleSetupActivity setup = AppFlow.next(settings, KindleSetupActivity.class);
        // Gives the screen time to fetch the server's address before the test reads it.
        AppFlow.settle(300);
        return setup;
    }

    private void save(KindleSetupActivity setup, String typed) {
        ((EditText) setup.findViewById(R.id.input_email)).setText(typed);
        // Saving goes through the screen's menu item.
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_kindlesetup_save));
    }

    /** The send screen with the extras the reading page gives it (one page, its reading time as a String). */
    private KindleBookActivity openBookAsTheReadingPageDoes() {
        // "time" is passed as the String "7", and the tests expect that same value to reach the
        // server and the queue.
        Intent intent = new Intent(context, KindleBookActivity.class)
                .putExtra("urls", new String[]{"https://news.example.com/a"})
                .putExtra("title", "Cached page")
                .putExtra("time", "7")
                .putExtra("multi", false);
        return Robolectric.buildActivity(KindleBookActivity.class, intent).setup().get();
    }

    private void send(KindleBookActivity book, String title) {
        ((EditText) book.findViewById(R.id.kindlebook_title)).setText(title);
        book.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_kindlebook_send));
    }

    @Test
    public void setupShowsTheServerAddressAndSavesTwoAddresses() throws Exception {
        // The local and server addresses differ, so opening setup shows the server's and writes it
        // over the local one.
        context.getSharedPreferences("kindleprefs", Context.MODE_PRIVATE).edit().putString("kindle", "old@kindle.com").commit();
        user.kindle = "server@kindle.com";
        KindleSetupActivity setup = openSetupFromSettings();
        assertEquals("server@kindle.com", ((EditText) setup.findViewById(R.id.input_email)).getText().toString());
        assertEquals("server@kindle.com", localAddress());

        save(setup, TWO);
        // Waits up to about 5 seconds for the server record to hold both addresses.
        for (int i = 0; i < 100 && !TWO.equals(user.kindle); i++) {
            AppFlow.settle(50);
        }
        assertEquals(TWO, localAddress());
        assertEquals(TWO, user.kindle);
        assertTrue(setup.isFinishing());

        // A save the server answers with an error is queued, as offline.
        apiAnswersErrors();
        // With the API failing, the new address is saved locally and queued as the first sync
        // task.
        save(openSetupFromSettings(), "three@kindle.com");
        for (int i = 0; i < 100 && !syncJobs().contains("three@kindle.com"); i++) {
            AppFlow.settle(50);
        }
        assertEquals("addkindleemail", new JSONObject(syncJobs()).getJSONArray("syncTasks").getJSONObject(0).getString("operation"));
        // Until the queue has sent it, the server's older address does not replace it.
        System.setProperty("cyratix.api.url", System.getProperty("cyratix.api.url").replace("/gone/", "/api/"));
        openSetupFromSettings();
        assertEquals("three@kindle.com", localAddress());
    }

    @Test
    public void setupRefusesAnInvalidAddress() {
        KindleSetupActivity setup = openSetupFromSettings();
        // Only the second entry is invalid: the snackbar names that entry, nothing is saved or
        // sent, and the screen stays open.
        save(setup, "one@kindle.com,not-an-address");
        AppFlow.settle(200);

        assertEquals(setup.getString(R.string.kindle_invalid_email, "not-an-address"),
                PremiumJobsTest.snackbarText(setup.findViewById(R.id.kindle_setup_layout)));
        assertNull(localAddress());
        assertFalse(servers.received.contains("POST /api/oauth/kindle/email/add"));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void setupOfflineQueuesTheAddress() throws Exception {
        setOnline(false);
        KindleSetupActivity setup = openSetupFromSettings();
        save(setup, TWO);
        AppFlow.settle(200);

        // The address is saved locally even offline, and the queued task carries both addresses.
        assertEquals(TWO, localAddress());
        JSONObject task = new JSONObject(syncJobs()).getJSONArray("syncTasks").getJSONObject(0);
        assertEquals("addkindleemail", task.getString("operation"));
        assertEquals(TWO, task.getString("email"));
        assertFalse(servers.received.contains("POST /api/oauth/kindle/email/add"));
    }

    @Test
    public void sendBookSendsTheEditedTitleToBothAddresses() throws Exception {
        // Both addresses are saved before the book screen reads them.
        ArticleUtils.saveKindleEmail(context, TWO);
        KindleBookActivity book = openBookAsTheReadingPageDoes();
        assertEquals("Cached page", ((EditText) book.findViewById(R.id.kindlebook_title)).getText().toString());
        send(book, "Weekend reading: bread");
        // The toast marks the end of the send, so the test waits up to about 5 seconds for it.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppFlow.settle(50);
        }

        // The server record holds the page URL, both addresses, the edited title, the time "7" and
        // the default locale's string form.
        JsonObject sent = user.kindleSent.get(0);
        assertEquals("https://news.example.com/a", sent.get("urls").getAsString());
        assertEquals(TWO, sent.get("email").getAsString());
        assertEquals("Weekend reading: bread", sent.get("title").getAsString());
        assertEquals("7", sent.get("time").getAsString());
        assertEquals(Locale.getDefault().toString(), sent.get("lang").getAsString());
        assertEquals(context.getString(R.string.kindle_book_send_success_single), ShadowToast.getTextOfLatestToast());
        assertTrue(book.isFinishing());

        apiAnswersErrors();
        // Cleared so the wait loop below waits for the new toast and not the success one.
        ShadowToast.reset();
        send(openBookAsTheReadingPageDoes(), "Lost book");
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppFlow.settle(50);
        }
        assertEquals(context.getString(R.string.kindle_book_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendBookOfflineQueuesTheBook() throws Exception {
        setOnline(false);
        ArticleUtils.saveKindleEmail(context, TWO);
        KindleBookActivity book = openBookAsTheReadingPageDoes();
        send(book, "My book");
        AppFlow.settle(200);

        JSONObject task = new JSONObject(syncJobs()).getJSONArray("syncTasks").getJSONObject(0);
        assertEquals("sendtokindle", task.getString("operation"));
        assertEquals(TWO, task.getString("email"));
        assertEquals("7", task.getString("time"));
        assertEquals(context.getString(R.string.kindle_send_offline_message), ShadowToast.getTextOfLatestToast());
        // Offline, nothing reaches the server and the book is queued as "sendtokindle".
        assertTrue(user.kindleSent.isEmpty());
    }

    @Test
    public void sendBookWithoutAnAddressPointsToTheSetupScreen() {
        // No address is saved, so sending shows a snackbar whose action opens the setup screen
        // while the book screen stays open.
        KindleBookActivity book = openBookAsTheReadingPageDoes();
        send(book, "My book");
        AppFlow.idle();

        android.view.View root = book.findViewById(R.id.kindleBookView);
        assertEquals(book.getString(R.string.enter_kindle_email_prompt), PremiumJobsTest.snackbarText(root));
        // The snackbar's action button is looked up from the root view, which contains the
        // snackbar.
        root.getRootView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(KindleSetupActivity.class.getName(),
                shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        assertFalse(book.isFinishing());
    }

    @Test
    public void severalPagesGoToKindleOnlyWithPremium() {
        ArticleUtils.saveKindleEmail(context, TWO);
        // kindle_edit_title is switched on before the multi-page send; the book screen then fills
        // its title from ArticleUtils.buildDateTitle().
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("kindle_edit_title", true).commit();
        PremiumJobsTest.cachePages(context, 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        ListView pages = list.findViewById(android.R.id.list);
        // Header rows come before the pages, so the first page's position is offset by the header
        // count.
        int first = pages.getHeaderViewsCount();

        pages.setItemChecked(first, true);
        pages.setItemChecked(first + 1, true);
        // Checking items starts the ListView's multi-choice action mode; its internal
        // mChoiceActionMode field is read reflectively to reach the menu.
        ActionMode mode = ReflectionHelpers.getField(pages, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.ic_action_sendtokindle, 0);
        AppFlow.idle();
        // Without premium, an upgrade dialog with the Kindle title appears and no activity is
        // started.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(PremiumJobsTest.findByText(prompt.getWindow().getDecorView(),
                list.getString(R.string.upgrade_popup_kindle_title)));
        assertNull(shadowOf(list).getNextStartedActivity());
        prompt.dismiss();

        // After premium is granted, the same menu item opens the book screen with both page URLs.
        PremiumManager.grantPremium(context);
        mode.getMenu().performIdentifierAction(R.id.ic_action_sendtokindle, 0);
        KindleBookActivity book = AppFlow.next(list, KindleBookActivity.class);
        assertEquals(2, book.getIntent().getStringArrayExtra("urls").length);
        assertEquals(ArticleUtils.buildDateTitle(),
                ((EditText) book.findViewById(R.id.kindlebook_title)).getText().toString());
    }
}
