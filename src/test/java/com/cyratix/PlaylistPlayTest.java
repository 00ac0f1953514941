/*
 * Robolectric tests of starting and steering playback from the playlist screen, run with the
 * DrivenTts speech shadow, where each finish() ends the current utterance and lets the service
 * speak the next one. Every test shares one setup: the servers start, a user signs in, the
 * playlist pages are saved, page "202" gets saved speech progress, a speech engine is installed,
 * and the screen is opened and taken past its voice check before any tap. Tests compare the last
 * spoken text with PlaylistPages.paragraph(page, index), and read playingUrlId, the started
 * intents and the footer views from that same screen.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyratix.services.PlaylistService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ApiStandIn;
import testsupport.AppFlow;
import standin.StandInServers;
import testsupport.Session;
import testsupport.WebPages;

/** Playing from the playlist screen: a row tap, a tap on the playing row, the footer buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistPages.DrivenTts.class)
public class PlaylistPlayTest {

    private StandInServers servers;
    private WebPages web;
    private Context context;
    private PlaylistActivity playlist;

    @Before
    public void start() throws Exception {
        servers = new StandInServers();
        servers.start();
        web = new WebPages();
        context = RuntimeEnvironment.getApplication();
        ApiStandIn.User user = Session.signIn(context, servers.api);
        PlaylistPages.save(context, web, user);
        // Saved progress is one more than the index of the paragraph being spoken, so 2 makes a
        // tap on page "202" resume at its paragraph index 1 instead of its title, which the first
        // test checks.
        ArticleUtils.saveSpeechProgress(context, 2, "202");
        PlaylistPages.installSpeechEngine(context);
        playlist = PlaylistPages.open();
        PlaylistPages.passVoiceCheck(playlist);
    }

    @After
    public void stop() {
        // The service is closed before the web pages and servers stop, undoing setup in reverse
        // order.
        PlaylistPages.closeService();
        web.stop();
        servers.stop();
    }

    @Test
    public void aRowTapStartsTheServiceAndPlaysFromTheSavedParagraph() {
        PlaylistService service = PlaylistPages.tapToPlay(playlist, 1);

        // started is the intent PlaylistPages recorded when the tap started the service; its
        // extras carry the row's title, domain and position.
        Intent started = PlaylistPages.started;
        assertEquals(PlaylistService.class.getName(), started.getComponent().getClassName());
        assertEquals("Bread at home", started.getStringExtra("title"));
        assertEquals("127.0.0.1", started.getStringExtra("domain"));
        assertEquals(1, started.getIntExtra("position", -1));
        // No title is spoken here: the saved progress of 2 sends speech straight to paragraph
        // index 1 of row 1.
        assertEquals(PlaylistPages.paragraph(1, 1), PlaylistPages.DrivenTts.last().getLastSpokenText());
        assertEquals("202", playlist.playingUrlId);
        assertTrue(playlist.findViewById(R.id.playlist_footer).isShown());
        assertEquals("Bread at home", ((TextView) playlist.findViewById(R.id.playlistFooterTitle)).getText().toString());
    }

    @Test
    public void aTapOnThePlayingRowOpensTheReaderAtTheCurrentParagraph() {
        PlaylistService service = PlaylistPages.tapToPlay(playlist, 0);
        // Ending the title utterance moves speech onto paragraph index 0, so the row is now the
        // playing one.
        PlaylistPages.DrivenTts.last().finish();

        // A tap on the row that is already playing opens the reader instead of restarting the
        // page.
        PlaylistPages.tapRow(playlist, 0);
        Intent reader = shadowOf(playlist).getNextStartedActivity();
        assertEquals(PageDisplayActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("201", reader.getStringExtra("urlid"));
        assertTrue(reader.getBooleanExtra("isplaylist", false));
        // The reader gets the text of paragraph 0, the one being spoken, while the service's
        // paragraphIndex already reads 1, one past it.
        assertEquals(PlaylistPages.paragraph(0, 0), reader.getStringExtra("playlistCurrntParaTxt"));
        assertEquals(1, service.paragraphIndex);
    }

    @Test
    public void theReaderOpenedWhileTheTitleIsSpokenTakesItsButtonsFromTheFirstParagraph() {
        PlaylistPages.tapToPlay(playlist, 0);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        // The title is still being spoken at this tap, so the reader has to take its controls from
        // the first paragraph.
        PlaylistPages.tapRow(playlist, 0);
        Intent open = shadowOf(playlist).getNextStartedActivity();
        PageDisplayActivity reader = Robolectric.buildActivity(PageDisplayActivity.class, open).setup().get();
        // Speed, then play twice: the assertion below shows speech ends up on paragraph 0 of page
        // 0, not on the title.
        reader.findViewById(R.id.listenSpeed).performClick();
        reader.findViewById(R.id.listenPlay).performClick();
        reader.findViewById(R.id.listenPlay).performClick();
        assertEquals(PlaylistPages.paragraph(0, 0), tts.getLastSpokenText());
        // The first tap starts row 2 and the second, now on the playing row, opens the reader for
        // it.
        PlaylistPages.tapRow(playlist, 2);
        PlaylistPages.tapRow(playlist, 2);
        reader = Robolectric.buildActivity(PageDisplayActivity.class, shadowOf(playlist).getNextStartedActivity()).setup().get();
        reader.findViewById(R.id.listenPlay).performClick();
        // Previous at the start of a page leaves speech on its paragraph index 0, as the assertion
        // below shows.
        reader.findViewById(R.id.listenPrevious).performClick();
        reader.findViewById(R.id.listenPlay).performClick();
        assertEquals(PlaylistPages.paragraph(2, 0), tts.getLastSpokenText());
    }

    @Test
    public void aPlaceSavedBeyondThePageStartsItAgainFromItsTitle() {
        // The reader saved its place in a longer copy of the page.
        ArticleUtils.saveSpeechProgress(context, 9, "201");
        // Progress 9 lies past the seven items page "201" has, so the service ignores it and
        // speaks the title first, then paragraph 0.
        PlaylistPages.tapToPlay(playlist, 0);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        assertEquals("Rivers of the north", tts.getLastSpokenText());
        tts.finish();
        assertEquals(PlaylistPages.paragraph(0, 0), tts.getLastSpokenText());
        assertEquals("201", playlist.playingUrlId);
    }

    @Test
    public void theFooterPausesSkipsAParagraphAndResumes() {
        PlaylistService service = PlaylistPages.tapToPlay(playlist, 0);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        assertEquals("Rivers of the north", tts.getLastSpokenText());
        tts.finish();
        assertEquals(PlaylistPages.paragraph(0, 0), tts.getLastSpokenText());
        View playPause = playlist.findViewById(R.id.playPauseImage);

        // The tag names the action the button now offers, so "play" means playback is paused.
        playPause.performClick();
        assertEquals("play", playPause.getTag());
        assertTrue(!service.getTts().isSpeaking());

        // Next while paused moves saved progress from 1 to 2; AppFlow.idle lets the save and the
        // row refresh land before they are read.
        playlist.findViewById(R.id.playNext).performClick();
        AppFlow.idle();
        assertEquals(2, (int) ArticleUtils.getSpeechProgress(context, "201", false));
        // The row shows one more than the saved progress, so 2 reads "3 / 7".
        assertEquals("3 / 7", ((TextView) ((android.widget.ListView) playlist.findViewById(R.id.playlistview))
                .getChildAt(0).findViewById(R.id.paraProgressText)).getText().toString());

        // Resuming speaks paragraph index 1, where Next moved to, and finishing it goes on to
        // index 2.
        playPause.performClick();
        assertEquals("pause", playPause.getTag());
        assertEquals(PlaylistPages.paragraph(0, 1), tts.getLastSpokenText());
        tts.finish();
        assertEquals(PlaylistPages.paragraph(0, 2), tts.getLastSpokenText());
    }
}
