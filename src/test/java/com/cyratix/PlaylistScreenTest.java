/*
 * Robolectric tests of what the playlist screen shows and how its list edits are stored. Setup
 * only starts the servers and web pages and signs a user in; each test fills the playlist itself,
 * with PlaylistPages.save for three pages or cacheList for an empty one, before opening the
 * screen. Edits are checked by reading back, through savedPlaylist, the JSON the screen writes
 * under the "playlistpref" key of the "readingpagesps" preferences.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyratix.premium.PremiumActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.storage.StorageFiles;
import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;
import testsupport.WebPages;

/** The playlist screen: what it shows, the premium card, reordering, removing and clearing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private StandInServers servers;
    private WebPages web;
    private Context context;
    private ApiStandIn.User user;

    @Before
    public void start() throws Exception {
        servers = new StandInServers();
        servers.start();
        web = new WebPages();
        context = RuntimeEnvironment.getApplication();
        user = Session.signIn(context, servers.api);
    }

    @After
    public void stop() {
        web.stop();
        servers.stop();
    }

    @Test
    public void showsEachPageWithItsListeningProgressAndTheTotalTimeLeft() throws Exception {
        PlaylistPages.save(context, web, user);
        // Progress 2 on "202" shows as "3 / 4", one more than the saved number, and 1000 on "203"
        // is capped at "4 / 4" and labelled finished.
        ArticleUtils.saveSpeechProgress(context, 2, "202");
        ArticleUtils.saveSpeechProgress(context, 1000, "203");
        // Copying a bundled drawable in as page "201"'s main image makes its row show the image
        // view, while "202", which gets no file, hides it.
        File image = new File(StorageFiles.getOrCreateDir("201", StorageFiles.getStorageLocation(context), context), "MAIN_IMAGE_201.png");
        org.apache.commons.io.FileUtils.copyFile(new File("src/main/res/drawable/no_image.png"), image);

        PlaylistActivity playlist = PlaylistPages.open();

        DragSortListView list = playlist.findViewById(R.id.playlistview);
        assertEquals(3, list.getChildCount());
        assertRow(list, 0, "Rivers of the north", "1 / 7", "2 mins");
        assertRow(list, 1, "Bread at home", "3 / 4", "a min");
        assertRow(list, 2, "Night trains", "4 / 4", "finished");
        // The total lies outside the list rows, so it is read from the window's decor view.
        assertEquals("2.5 mins", text(playlist.getWindow().getDecorView(), R.id.total_remain_time));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.async_image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.async_image).getVisibility());
    }

    @Test
    public void anEmptyPlaylistShowsTheEmptyMessage() throws Exception {
        // An empty JSON array gives a playlist with no pages.
        PlaylistPages.cacheList(context, new JSONArray());
        PlaylistActivity playlist = PlaylistPages.open();

        TextView empty = playlist.findViewById(android.R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(playlist.getString(R.string.playlist_empty_message), empty.getText().toString());
        assertEquals(playlist.getString(R.string.playlist_empty_additional_message),
                text(playlist.getWindow().getDecorView(), R.id.playlistMoreInfoText));
        // With nothing to play, the total is left blank rather than showing a zero time.
        assertEquals("", text(playlist.getWindow().getDecorView(), R.id.total_remain_time));
    }

    @Test
    public void unpaidUsersSeeThePremiumCardThatOpensPremium() throws Exception {
        PlaylistPages.cacheList(context, new JSONArray());
        PlaylistActivity playlist = PlaylistPages.open();

        // The signed-in user has no premium, which is why the card shows.
        assertTrue(playlist.findViewById(R.id.playlistPremiumCard).isShown());
        playlist.findViewById(R.id.plistUpgradeButton).performClick();
        Intent started = shadowOf(playlist).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void draggingAndRemovingRowsIsSaved() throws Exception {
        PlaylistPages.save(context, web, user);
        PlaylistActivity playlist = PlaylistPages.open();
        DragSortListView list = playlist.findViewById(R.id.playlistview);

        // Moving the first row to the end is saved at once: the order becomes "202", "203", "201",
        // and the moved entry keeps its read, readTime and folderId fields.
        list.moveItem(0, 2);
        JSONArray saved = savedPlaylist();
        assertEquals("202", saved.getJSONObject(0).getString("urlid"));
        assertEquals("201", saved.getJSONObject(2).getString("urlid"));
        JSONObject moved = saved.getJSONObject(2);
        assertEquals(0, moved.getInt("read"));
        assertEquals("1:00", moved.getString("readTime"));
        assertEquals("1", moved.getString("folderId"));

        // Removing row 0 drops "202", leaving "203" first of two; the saved list is read back only
        // after the main looper runs on by one second.
        list.removeItem(0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        saved = savedPlaylist();
        assertEquals(2, saved.length());
        assertEquals("203", saved.getJSONObject(0).getString("urlid"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void clearingThePlaylistAsksFirst() throws Exception {
        PlaylistPages.save(context, web, user);
        PlaylistActivity playlist = PlaylistPages.open();

        // The first dialog is refused, so all three pages stay saved.
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_delete_playlist));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        AppFlow.idle();
        assertEquals(3, savedPlaylist().length());

        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_delete_playlist));
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming removes the preference key itself, not just its array, then shows the cleared
        // toast and the empty view.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(dialog.isShowing());
        assertNull(context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE).getString("playlistpref", null));
        assertEquals(playlist.getString(R.string.playlist_cleared_message), ShadowToast.getTextOfLatestToast());
        assertTrue(playlist.findViewById(android.R.id.empty).isShown());
        assertEquals(0, ((DragSortListView) playlist.findViewById(R.id.playlistview)).getAdapter().getCount());
    }

    /**
     * Parses the stored JSON and returns its "playlistjson" array; it needs the key to be present,
     * which is why the clearing test checks for its absence directly.
     */
    private JSONArray savedPlaylist() throws Exception {
        return new JSONObject(context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE)
                .getString("playlistpref", null)).getJSONArray("playlistjson");
    }

    private static void assertRow(DragSortListView list, int row, String title, String paragraphs, String timeLeft) {
        View view = list.getChildAt(row);
        assertEquals(title, text(view, R.id.playTitle));
        assertEquals("127.0.0.1", text(view, R.id.playDomain));
        assertEquals(paragraphs, text(view, R.id.paraProgressText));
        assertEquals(timeLeft, text(view, R.id.timeProgressText));
    }

    /**
     * Reads a view's text by id; the id must name a TextView under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
