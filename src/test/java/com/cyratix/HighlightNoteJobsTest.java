/*
 * Checks highlighting and note-taking on the reading page through a fresh ReaderFixture built in
 * setUp and stopped in tearDown. A test opens a page with openText, then selects a passage or
 * opens the note dialog. It checks the change in three places: the cached list from psjson, the
 * server's user record and, when offline, the queue from syncQueue. An offline highlight is
 * refused until PremiumManager.grantPremium and is then queued, while an offline note is queued
 * without premium.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import libs.mjn.prettydialog.PrettyDialog;
import premium.PremiumManager;
import testsupport.AppFlow;

/** Highlighting and annotating a page in the reader. */
@RunWith(RobolectricTestRunner.class)
public class HighlightNoteJobsTest {

    /**
     * Rebuilt for each test so server records, preferences and the queue never carry over.
     */
    private ReaderFixture app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderFixture();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aSelectedPassageIsHighlightedStoredAndPosted() throws Exception {
        PageDisplayActivity reader = app.openText("110", "Marked page", "Worth remembering forever.", "Filler text.");
        ReaderFixture.select(reader, "Worth remembering");
        ReaderFixture.tapSelectionItem(reader, R.id.highlight);
        // 800 ms lets the background POST finish before the server record is read.
        AppFlow.settle(800);

        // The cached entry is keyed by page id and holds the selected text with hicolor "1".
        assertTrue(app.psjson().contains("{\"110\":[{\"hitext\":\"Worth remembering\",\"hicolor\":\"1\"}]}"));
        // The app URL-encodes the text itself; the server decodes it once more.
        assertEquals(Arrays.asList("Worth remembering"), app.user.highlights.get("110"));
    }

    @Test
    public void offlineAHighlightNeedsPremiumAndIsThenQueued() throws Exception {
        PageDisplayActivity reader = app.openText("111", "Train page", "Read on the train.", "More text.");
        // Switched offline only after the page has loaded, so only the highlight itself meets the
        // offline path.
        app.offline();
        ReaderFixture.select(reader, "the train");
        ReaderFixture.tapSelectionItem(reader, R.id.highlight);
        // Without premium the tap shows a PrettyDialog and nothing reaches the cached list.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PrettyDialog && prompt.isShowing());
        assertFalse(app.psjson().contains("the train"));

        PremiumManager.grantPremium(app.context);
        ReaderFixture.select(reader, "the train");
        ReaderFixture.tapSelectionItem(reader, R.id.highlight);
        assertTrue(app.psjson().contains("\"hitext\":\"the train\""));
        assertTrue(app.syncQueue().contains("\"operation\":\"highlight\""));
        // The queued text is URL-encoded, so the space appears as %20.
        assertTrue(app.syncQueue().contains("\"hiliteText\":\"the%20train\""));
    }

    @Test
    public void aTappedHighlightIsRemovedHereAndOnTheServer() throws Exception {
        // Server and local copies both hold two highlights, so removing one can be checked against
        // the one that stays.
        app.user.highlights.put("112", new java.util.ArrayList<>(Arrays.asList("old mark", "keep me")));
        app.highlight("112", "old mark");
        app.highlight("112", "keep me");
        PageDisplayActivity reader = app.openText("112", "Marked before", "An old mark sits here.", "keep me too");
        // Stored highlights are reapplied on load through doHighlight calls, and "keep me", stored
        // last, is the last script evaluated.
        assertTrue(shadowOf(reader.webView).getLastEvaluatedJavascript().contains("doHighlight('content', 'hclass', 'keep me'"));

        // The page script reports the tapped highlight.
        ReaderFixture.bridge(reader).getHilite("old mark");
        // Runs whatever the bridge call left on the main looper before the removal item is tapped.
        AppFlow.idle();
        ReaderFixture.tapSelectionItem(reader, R.id.remove_highlight);
        AppFlow.settle(800);
        assertFalse(app.psjson().contains("old mark"));
        assertEquals(Arrays.asList("keep me"), app.user.highlights.get("112"));
        // On the page, removal is done by loading a javascript: URL that targets spans containing
        // the text.
        assertTrue(shadowOf(reader.webView).getLastLoadedUrl().startsWith("javascript:$(\"span:contains("));
    }

    /**
     * Opens the note dialog through the reader's note action and returns the activity that was
     * started.
     */
    private NoteDialogActivity openNote(PageDisplayActivity reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_note));
        return AppFlow.next(reader, NoteDialogActivity.class);
    }

    /**
     * Saves the text through the dialog button and then waits 800 ms for the send to finish.
     */
    private static void write(NoteDialogActivity dialog, String text) {
        ((EditText) dialog.findViewById(R.id.noteDialogText)).setText(text);
        dialog.findViewById(R.id.noteDialogSave).performClick();
        AppFlow.settle(800);
    }

    @Test
    public void theNoteIsSavedSentAndAnEmptyNoteRemovesIt() throws Exception {
        PageDisplayActivity reader = app.openText("113", "Annotated page", "Something to think about.");
        NoteDialogActivity dialog = openNote(reader);
        assertEquals("Annotated page", ((android.widget.TextView) dialog.findViewById(R.id.noteDialogTitle)).getText().toString());
        write(dialog, "Ask Sam about this");
        assertTrue(dialog.isFinishing());
        // ArticleUtils.getNote, called with 0 and the page id, reads the note back from local
        // storage.
        assertEquals("Ask Sam about this", ArticleUtils.getNote(app.context, 0, "113"));
        assertEquals("Ask Sam about this", app.user.notes.get("113"));

        dialog = openNote(reader);
        assertEquals("Ask Sam about this", ((EditText) dialog.findViewById(R.id.noteDialogText)).getText().toString());
        // A note of only spaces counts as empty, so saving it deletes the note both locally and on
        // the server.
        write(dialog, "  ");
        assertFalse(app.psjson().contains("Ask Sam"));
        assertFalse(app.user.notes.containsKey("113"));
    }

    @Test
    public void offlineTheNoteIsKeptAndQueued() throws Exception {
        PageDisplayActivity reader = app.openText("114", "Offline notes", "Quiet reading.");
        app.offline();
        write(openNote(reader), "Written offline");
        assertEquals("Written offline", ArticleUtils.getNote(app.context, 0, "114"));
        assertTrue(app.syncQueue().contains("\"operation\":\"addnotes\""));
        // Offline, the note is stored and queued as "addnotes", and no POST to the note endpoint
        // is made.
        assertFalse(app.servers.received.contains("POST /api/oauth/note"));
    }
}
