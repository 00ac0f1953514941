/*
 * Exercises the actions on the main page list under Robolectric. These cover opening a row, the
 * multi-select actions (delete, move, download, share, playlist and send), the offer to save a
 * copied link, and the queue of changes made offline. setUp seeds three pages in folder "1" and an
 * empty folder "2" for the fixture's user. Each test launches the list and acts on rows by title
 * through MainListFixture.act. It then checks what the server received, the user's pages, the list
 * titles, started intents, toasts, dialogs and queued jobs. The offline tests switch the fixture
 * offline, read the sync queue text, and either act again or restart through HomeActivity to see
 * the queue replayed.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;
import testsupport.AppFlow;
import testsupport.WebPages;

/** Main list jobs on pages: open, the multi-select actions, the clipboard offer, the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsJobsTest {

    /**
     * Rebuilt for each test, and setUp adds the pages, so every test starts from the same three
     * rows.
     */
    private MainListFixture app;

    @Before
    public void setUp() throws Exception {
        app = new MainListFixture();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Pages are added in this order and the list shows the newest first, so the video talk
        // ends up on top.
        app.page("1", "Kotlin coroutines explained", "https://dev.example.org/kotlin", "7:00", "");
        app.page("1", "Gardening in spring", "https://garden.example.com/spring", "12:00", "");
        app.page("1", "A video talk", "https://www.youtube.com/watch?v=42", "5:00", "");
        // Folder "2" is the move target; it appears as row 1 in the folder dialog.
        app.user.folders.put("2", "Work");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Looks up a page's urlId by title; the final get() throws if no page has that title.
     */
    private String urlId(String title) {
        return app.user.pages.stream().filter(p -> p.get("urlTitle").getAsString().equals(title))
                .findFirst().get().get("urlId").getAsString();
    }

    /**
     * Every pending job of the app's scheduler, unfiltered; callers pick by extras.
     */
    private List<JobInfo> jobs() {
        return ((JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    @Test
    public void tappingAPageOpensTheReaderAndAVideoSiteOpensTheBrowser() throws Exception {
        UrlDisplayActivity list = app.launch();
        ListView rows = list.findViewById(android.R.id.list);
        // A normal page starts PageDisplayActivity with its url, urlid, title, read time and
        // folder as extras.
        shadowOf(rows).performItemClick(MainListFixture.row(list, "Kotlin coroutines explained"));
        Intent reader = app.nextStarted(list);
        assertEquals(PageDisplayActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("https://dev.example.org/kotlin", reader.getStringExtra("url"));
        assertEquals(urlId("Kotlin coroutines explained"), reader.getStringExtra("urlid"));
        assertEquals("Kotlin coroutines explained", reader.getStringExtra("urlTitle"));
        assertEquals("7:00", reader.getStringExtra("readtime"));
        assertEquals("1", reader.getStringExtra("folderId"));

        // A video site address goes to the browser as ACTION_VIEW instead of the reader, and read
        // stats are still reported to the server.
        shadowOf(rows).performItemClick(MainListFixture.row(list, "A video talk"));
        Intent browser = app.nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.youtube.com/watch?v=42", browser.getDataString());
        AppFlow.settle(1000);
        assertTrue(app.received("oauth/add_read_stats"));
    }

    @Test
    public void deletedPagesLeaveTheServerTheListAndTheStoredList() throws Exception {
        UrlDisplayActivity list = app.launch();
        // Two rows are deleted in one action; the server, the shown list and the cached psjson all
        // lose them.
        MainListFixture.act(list, R.id.ic_action_delete, "Kotlin coroutines explained", "Gardening in spring");
        AppFlow.settle(1000);
        assertTrue(app.received("oauth/delete"));
        assertEquals(1, app.user.pages.size());
        assertEquals(Arrays.asList("A video talk"), MainListFixture.titles(list));
        assertFalse(app.psjson().contains("Gardening in spring"));
    }

    @Test
    public void movedPagesGoToTheFolderAndStayGoneAfterASearch() throws Exception {
        UrlDisplayActivity list = app.launch();
        MainListFixture.act(list, R.id.ic_action_move, "Gardening in spring");
        // Row 1 of the folder dialog is folder "2", so the moved page, pages.get(1), ends up with
        // folderId "2".
        ListView folders = MainListFixture.latestDialog().getListView();
        folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
        AppFlow.settle(1000);
        assertTrue(app.received("oauth/move"));
        assertEquals("2", app.user.pages.get(1).get("folderId").getAsString());

        // Searching and then closing the search rebuilds the list, and the moved page must not
        // come back.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_search));
        ((EditText) list.findViewById(R.id.search_box)).setText("kotlin");
        AppFlow.settle(200);
        list.findViewById(R.id.removeBtnSearch).performClick();
        AppFlow.settle(200);
        assertEquals(Arrays.asList("A video talk", "Kotlin coroutines explained"), MainListFixture.titles(list));

        // Moved offline, the page stays gone after a search as well.
        app.offline();
        MainListFixture.act(list, R.id.ic_action_move, "Kotlin coroutines explained");
        folders = MainListFixture.latestDialog().getListView();
        folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
        AppFlow.idle();
        // Offline, the move is stored as a movetofolder operation in the sync queue instead of
        // being sent.
        assertTrue(app.syncQueue().contains("\"operation\":\"movetofolder\""));
        MainListFixture.search(list, "kotlin");
        // closeSearch returns the titles after closing; only the video page is left in folder "1".
        assertEquals(Arrays.asList("A video talk"), MainListFixture.closeSearch(list));
    }

    @Test
    public void downloadSchedulesTheSelectedPagesAndShareSendsTheirLinks() throws Exception {
        UrlDisplayActivity list = app.launch();
        ((JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // Jobs queued by the launch were cancelled just before, so the job found next is the one
        // this action queued.
        MainListFixture.act(list, R.id.ic_action_download, "Kotlin coroutines explained");
        // The toast confirms that the download was queued.
        assertEquals(list.getString(R.string.download_progress), ShadowToast.getTextOfLatestToast());
        // The chosen-pages job is the one whose sync extra is false.
        JobInfo job = jobs().stream().filter(j -> !j.getExtras().getBoolean("sync")).findFirst().get();
        assertEquals("com.cyratix.sync.DownloadJobService", job.getService().getClassName());
        assertTrue(job.getExtras().getString("urls").contains(urlId("Kotlin coroutines explained")));

        MainListFixture.act(list, R.id.ic_action_share, "Gardening in spring");
        Intent chooser = app.nextStarted(list);
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text carries the page
        // link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://garden.example.com/spring"));
    }

    @Test
    public void thePlaylistTakesThreePagesUnpaidThenAsksForPremium() throws Exception {
        UrlDisplayActivity list = app.launch();
        // Two pages go in unpaid: the toast confirms it and the stored playlist holds 2 entries.
        MainListFixture.act(list, R.id.ic_action_playlist, "Kotlin coroutines explained", "Gardening in spring");
        assertEquals(list.getString(R.string.playlist_add_message), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ArticleUtils.loadPlaylist(app.context).size());

        ShadowToast.reset();
        // Two more would make four, over the three allowed unpaid, so a PrettyDialog appears and
        // the playlist stays at 2.
        MainListFixture.act(list, R.id.ic_action_playlist, "A video talk", "Kotlin coroutines explained");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        assertEquals(2, ArticleUtils.loadPlaylist(app.context).size());
    }

    @Test
    public void sendToKindleAsksForAnAddressThenSendsOnePageUnpaid() throws Exception {
        UrlDisplayActivity list = app.launch();
        // With no address stored, a snackbar offers setup, and its action opens the setup screen.
        MainListFixture.act(list, R.id.ic_action_sendtokindle, "Kotlin coroutines explained");
        AppFlow.idle();
        android.view.View action = list.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        assertEquals(com.cyratix.kindle.KindleSetupActivity.class.getName(),
                app.nextStarted(list).getComponent().getClassName());

        // Once an address is stored, sending two pages at once brings up the PrettyDialog instead
        // of sending.
        app.context.getSharedPreferences("kindleprefs", Context.MODE_PRIVATE).edit().putString("kindle", "me@kindle.example").commit();
        MainListFixture.act(list, R.id.ic_action_sendtokindle, "Kotlin coroutines explained", "Gardening in spring");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);

        // One page is sent: the server records one entry whose urls is that page's link, and the
        // success toast shows.
        MainListFixture.act(list, R.id.ic_action_sendtokindle, "Kotlin coroutines explained");
        AppFlow.settle(1000);
        assertEquals(1, app.user.kindleSent.size());
        assertEquals("https://dev.example.org/kotlin", app.user.kindleSent.get(0).get("urls").getAsString());
        assertEquals(list.getString(R.string.kindle_book_send_success_single), ShadowToast.getTextOfLatestToast());

        // After apiAnswersErrors, the same one-page send ends with the failure toast instead.
        KindleJobsTest.apiAnswersErrors();
        MainListFixture.act(list, R.id.ic_action_sendtokindle, "Kotlin coroutines explained");
        AppFlow.settle(1000);
        assertEquals(list.getString(R.string.kindle_book_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopiedLinkIsOfferedAndSavedWithItsTitle() throws Exception {
        // A server of its own serves the clipped page so its title can be fetched; the finally
        // block stops it.
        WebPages web = new WebPages();
        try {
            String url = web.article("/fresh", "Fresh clipped article", "Words.");
            ClipboardManager clipboard = (ClipboardManager) app.context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The link is on the clipboard before launch, so the list offers it in a snackbar as
            // it opens.
            clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
            // Pending jobs from the launch are cancelled right after, so the later job check only
            // sees the one that saving the link queued.
            UrlDisplayActivity list = app.launch();
            ((JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
            android.view.View bar = list.getWindow().getDecorView();
            assertEquals("Save the copied link? " + url, ((android.widget.TextView) bar.findViewById(
                    com.google.android.material.R.id.snackbar_text)).getText().toString());
            // The offer is remembered, and so is the saved link: neither is offered again.
            android.content.SharedPreferences clipPrefs = app.context.getSharedPreferences("clipPrefs", Context.MODE_PRIVATE);
            // clipItemsShown records the link as soon as it is offered; clipItems records it only
            // once it is saved.
            assertEquals(url, clipPrefs.getString("clipItemsShown", null));
            bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            AppFlow.settle(2000);
            assertEquals(url, clipPrefs.getString("clipItems", null));
            assertTrue(app.received("oauth/add"));
            // The new page is index 3 on the server, after the three seeded ones, but first in the
            // app's list.
            assertEquals("Fresh clipped article", app.user.pages.get(3).get("urlTitle").getAsString());
            assertEquals("Fresh clipped article", MainListFixture.titles(list).get(0));
            // The search finds it, and closing the search keeps it on top.
            assertEquals(Arrays.asList("Fresh clipped article"), MainListFixture.search(list, "fresh"));
            assertEquals(Arrays.asList("Fresh clipped article", "A video talk", "Gardening in spring",
                    "Kotlin coroutines explained"), MainListFixture.closeSearch(list));
            String newId = app.user.pages.get(3).get("urlId").getAsString();
            // Saving the link also queued a download job for the new page's id.
            assertTrue(jobs().stream().anyMatch(j -> j.getExtras().getString("urls").contains("\"urlId\":\"" + newId + "\"")));
            // A pull to refresh keeps it on top: the server lists the newest first, as the app does.
            SwipeRefreshLayout swipe = list.findViewById(R.id.main_swipe_refresh_layout);
            // The refresh listener is read from SwipeRefreshLayout's private mListener field and
            // called directly, as a pull gesture would.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            AppFlow.settle(1500);
            assertEquals(Arrays.asList("Fresh clipped article", "A video talk", "Gardening in spring",
                    "Kotlin coroutines explained"), MainListFixture.titles(list));
            // The saved page is unread, so the unread filter keeps it.
            list.onFilterSelected(1);
            AppFlow.idle();
            assertTrue(MainListFixture.titles(list).contains("Fresh clipped article"));
            // It carries its added date, so sorting by date puts it first.
            list.onFilterSelected(3);
            AppFlow.idle();
            assertEquals("Fresh clipped article", MainListFixture.titles(list).get(0));
        } finally {
            web.stop();
        }
    }

    @Test
    public void aDeleteMadeOfflineIsReplayedOnTheNextStart() throws Exception {
        UrlDisplayActivity list = app.launch();
        // From here nothing reaches the server: the delete is queued as deletegroupurl and the
        // server keeps all 3 pages.
        app.offline();
        MainListFixture.act(list, R.id.ic_action_delete, "Gardening in spring");
        assertTrue(app.syncQueue().contains("\"operation\":\"deletegroupurl\""));
        assertEquals(3, app.user.pages.size());

        // The connection is reported as an active, connected Wi-Fi network before the restart, so
        // the queue can be sent this time.
        org.robolectric.shadows.ShadowConnectivityManager cm = shadowOf((android.net.ConnectivityManager)
                app.context.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setDefaultNetworkActive(true);
        cm.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // A fresh HomeActivity leads on to the list; the queued delete is then sent, the server
        // drops to 2 pages and the queue entry is removed.
        HomeActivity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppFlow.next(home, UrlDisplayActivity.class);
        AppFlow.settle(2000);
        assertTrue(app.received("oauth/delete"));
        assertEquals(2, app.user.pages.size());
        assertFalse(app.syncQueue().contains("deletegroupurl"));
    }
}
