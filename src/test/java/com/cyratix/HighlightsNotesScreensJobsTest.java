/*
 * Tests the Highlights and Notes screens, both reached from the bottom navigation of the main
 * list. setUp caches two pages, 130 and 131, which supply the row titles. Each test stores
 * highlights or notes through the fixture, seeds the server record to match, and opens the screen
 * with section. It then drives rows with simulated touches: a long press starts selection mode and
 * a tap adds a row or opens it. Results are read from the adapter count, the cached list, the
 * server record and the sync queue.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import libs.mjn.prettydialog.PrettyDialog;
import premium.PremiumManager;
import testsupport.AppFlow;

/** The Highlights and Notes screens, opened from the bottom navigation of the main list. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsNotesScreensJobsTest {

    /**
     * Rebuilt per test; tearDown stops its servers.
     */
    private ReaderFixture app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderFixture();
        // Cached pages that the rows take their titles from, "Alpha page" for 130 and "Beta page"
        // for 131.
        app.page("130", "Alpha page", "alpha words");
        app.page("131", "Beta page", "beta words");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Opens the main list and taps the navigation item. It idles 300 ms for the screen change,
     * takes the started activity and then settles 500 ms so its rows are loaded before the test
     * reads them.
     */
    private <T extends android.app.Activity> T section(int navId, Class<T> screen) {
        UrlDisplayActivity list = app.list();
        list.findViewById(navId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        T activity = AppFlow.next(list, screen);
        AppFlow.settle(500);
        return activity;
    }

    /**
     * Presses the centre of a row: ACTION_DOWN, then the main looper advanced by holdMs, then
     * ACTION_UP with the same down time, then 500 ms of idling. A hold of 0 is a tap, and 1000 ms
     * is long enough to count as a long press, which starts selection mode.
     */
    private static void touch(RecyclerView rows, int row, long holdMs) {
        View child = rows.getChildAt(row);
        // getLeft and getTop are relative to the RecyclerView, which is the frame
        // dispatchTouchEvent expects.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long u = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Rows are found by child index, which matches the adapter position only while the list is not
     * scrolled.
     */
    private static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Sharing starts a chooser, and the text sits on the intent wrapped in its EXTRA_INTENT.
     */
    private static String sharedText(android.app.Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void highlightsAreListedOpenedSharedAndDeleted() throws Exception {
        app.highlight("130", "first");
        app.highlight("130", "second");
        app.highlight("131", "third");
        // The server copy is seeded to match the local one so the deletion can be checked on both
        // sides.
        app.user.highlights.put("130", new ArrayList<>(Arrays.asList("first", "second")));
        app.user.highlights.put("131", new ArrayList<>(Arrays.asList("third")));
        HighlightsActivity screen = section(R.id.highlights_nav, HighlightsActivity.class);
        RecyclerView rows = screen.findViewById(R.id.highlightListview);
        // One row per highlight, with page 131's single highlight in row 2.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Beta page", text(rows, 2, R.id.hiTitle));
        assertEquals("third", text(rows, 2, R.id.hiContent));

        // A tap opens the reader on page 131 with the ishighlights flag set.
        touch(rows, 2, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PageDisplayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("131", open.getStringExtra("urlid"));
        assertTrue(open.getBooleanExtra("ishighlights", false));

        // A long press on row 0 ("first") plus a tap on row 2 ("third") selects those two, so the
        // shared text holds them but not "second".
        touch(rows, 0, 1000);
        touch(rows, 2, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_highlight_share, 0);
        String shared = sharedText(screen);
        assertTrue(shared.contains("first") && shared.contains("third") && !shared.contains("second"));

        // Both highlights of one page leave the list, the stored list and the server.
        touch(rows, 0, 1000);
        // The long press on row 0 starts a new selection, and the tap adds row 1, so both of page
        // 130's rows are deleted.
        touch(rows, 1, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_highlight_delete, 0);
        AppFlow.settle(800);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(app.psjson().contains("\"first\"") || app.psjson().contains("\"second\""));
        // Page 130 keeps its key on the server with an empty list, while page 131 is untouched.
        assertEquals(Arrays.asList(), app.user.highlights.get("130"));
        assertEquals(Arrays.asList("third"), app.user.highlights.get("131"));
    }

    @Test
    public void offlineDeletingHighlightsNeedsPremiumAndIsThenQueued() throws Exception {
        app.highlight("130", "first");
        app.highlight("130", "second");
        HighlightsActivity screen = section(R.id.highlights_nav, HighlightsActivity.class);
        RecyclerView rows = screen.findViewById(R.id.highlightListview);
        // Switched offline after the rows have loaded, so only the deletion meets the offline
        // path.
        app.offline();
        touch(rows, 0, 1000);
        touch(rows, 1, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_highlight_delete, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        // The refused deletion leaves both rows in place.
        assertEquals(2, rows.getAdapter().getItemCount());

        PremiumManager.grantPremium(app.context);
        // The same action mode is used again once premium is granted.
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_highlight_delete, 0);
        AppFlow.idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(app.syncQueue().contains("\"operation\":\"highlightremove\""));
        // Both highlights of the one page are queued for the server.
        assertTrue(app.syncQueue().contains("first") && app.syncQueue().contains("second"));
        // With no rows left, the empty layout is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.highlightsEmptyLayout).getVisibility());
    }

    @Test
    public void notesAreListedWithTheirPagesOpenedSharedAndDeleted() throws Exception {
        // Page 999 has no cached page, so its note is not listed and only two rows appear.
        app.note("130", "call back");
        app.note("131", "buy milk");
        app.note("999", "page gone");
        app.user.notes.put("130", "call back");
        app.user.notes.put("131", "buy milk");
        NotesListActivity screen = section(R.id.notes_nav, NotesListActivity.class);
        RecyclerView rows = screen.findViewById(R.id.notesListview);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 holds page 131's note.
        assertEquals("Beta page", text(rows, 0, R.id.noteTitle));
        assertEquals("buy milk", text(rows, 0, R.id.noteContent));

        // A tap opens the note editor filled with that row's note.
        touch(rows, 1, 0);
        NoteDialogActivity editor = AppFlow.next(screen, NoteDialogActivity.class);
        assertEquals("call back", ((TextView) editor.findViewById(R.id.noteDialogText)).getText().toString());

        touch(rows, 0, 1000);
        touch(rows, 1, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_note_share, 0);
        String shared = sharedText(screen);
        // The shared text starts with the first selected page's title in quotes.
        assertTrue(shared.startsWith("\"Beta page\"") && shared.contains("call back"));

        touch(rows, 0, 1000);
        touch(rows, 1, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.ic_action_note_delete, 0);
        AppFlow.settle(800);
        // Deleting both rows empties the list, removes the notes locally and on the server, and
        // shows the empty layout.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertFalse(app.psjson().contains("buy milk") || app.psjson().contains("call back"));
        assertTrue(app.user.notes.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notesEmptyLayout).getVisibility());
    }
}
