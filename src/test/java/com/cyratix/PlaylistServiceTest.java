/*
 * Robolectric tests of the playlist service speaking pages in turn, moving between them and
 * driving its notification, run with the DrivenTts speech shadow, where each finish() ends the
 * current utterance. Setup saves the playlist pages and installs the speech engine but does not
 * open the screen, so each test first arranges progress or page files, then opens the screen,
 * passes the voice check and starts a row. Server-side effects are polled with waitForReadRecord,
 * and notification RemoteViews are inflated locally to read their text and click their buttons.
 * stop() closes the service before the web pages and servers.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cyratix.services.PlaylistService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import app.storage.StorageFiles;

import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;
import testsupport.WebPages;

/** The playlist service: speaking the pages one after another, and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistPages.DrivenTts.class)
public class PlaylistServiceTest {

    private StandInServers servers;
    private WebPages web;
    private Context context;
    private ApiStandIn.User user;
    private PlaylistActivity playlist;

    @Before
    public void start() throws Exception {
        servers = new StandInServers();
        servers.start();
        web = new WebPages();
        context = RuntimeEnvironment.getApplication();
        user = Session.signIn(context, servers.api);
        PlaylistPages.save(context, web, user);
        PlaylistPages.installSpeechEngine(context);
    }

    @After
    public void stop() {
        PlaylistPages.closeService();
        web.stop();
        servers.stop();
    }

    @Test
    public void speaksEachPageParagraphByParagraphAndMovesOnToTheNextUnfinishedPage() {
        // Page "202" is saved as finished, so after "201" the service skips it and goes to "203".
        ArticleUtils.saveSpeechProgress(context, 1000, "202");
        playlist = PlaylistPages.open();
        PlaylistPages.passVoiceCheck(playlist);
        PlaylistPages.tapToPlay(playlist, 0);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();

        assertEquals("Rivers of the north", tts.getLastSpokenText());
        // A page is spoken as its title and then its paragraphs; while paragraph j is spoken the
        // saved progress is j + 1, so the six passes cover paragraphs 0 to 5 and progress 1 to 6.
        for (int j = 0; j < 6; j++) {
            tts.finish();
            assertEquals(PlaylistPages.paragraph(0, j), tts.getLastSpokenText());
            assertEquals(j + 1, (int) ArticleUtils.getSpeechProgress(context, "201", false));
        }
        // The last paragraph began past 80 % of the page: it is marked read on the server.
        assertTrue(waitForReadRecord("201"));

        // The seventh finish ends the last paragraph of "201", marking it complete and starting
        // the transition sound.
        tts.finish();
        assertTrue(ArticleUtils.isSpeechComplete(context, "201"));
        // PlaylistPages.mediaPlayer is the shadow of the player the service used for that sound.
        ShadowMediaPlayer transition = PlaylistPages.mediaPlayer;
        assertEquals(R.raw.play_transition, transition.getSourceResId());
        // The transition sound played to its end, and its end started the next unfinished page.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, transition.getState());
        assertEquals("Night trains", tts.getLastSpokenText());
        assertEquals("203", playlist.playingUrlId);

        // A short page spoken to its end is read too, though its last paragraph began before 80 %.
        for (int j = 0; j < 4; j++) {
            // Four finishes end the title and the three paragraphs of "203".
            tts.finish();
        }
        assertTrue(ArticleUtils.isSpeechComplete(context, "203"));
        assertTrue(waitForReadRecord("203"));
    }

    @Test
    public void theNotificationShowsThePageAndItsButtonsControlPlayback() {
        playlist = PlaylistPages.open();
        PlaylistPages.passVoiceCheck(playlist);
        // tapToStart returns the service before speech is ready, so the first notification is
        // checked before anything is spoken.
        PlaylistService service = PlaylistPages.tapToStart(playlist, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ps_playlist"));
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rivers of the north", text(first.contentView, R.id.title));
        assertEquals("127.0.0.1", text(first.contentView, R.id.playlistdomain));

        // onInit is called by hand with SUCCESS so the service begins speaking the title.
        service.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        AppFlow.idle();
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rivers of the north", text(playing.bigContentView, R.id.title));

        // Pausing from the notification also puts the screen's button into its play state;
        // resuming repeats the title from its start.
        click(playing.contentView, R.id.play_pause);
        assertFalse(service.speaking);
        assertEquals("play", playlist.findViewById(R.id.playPauseImage).getTag());
        click(playing.contentView, R.id.play_pause);
        assertEquals("Rivers of the north", tts.getLastSpokenText());

        // Next and previous move by a whole page, changing the spoken title and playingUrlId
        // together; previous is pressed on the expanded layout.
        click(playing.contentView, R.id.next);
        assertEquals("Bread at home", tts.getLastSpokenText());
        assertEquals("202", playlist.playingUrlId);
        click(playing.bigContentView, R.id.previous);
        assertEquals("Rivers of the north", tts.getLastSpokenText());
        assertEquals("201", playlist.playingUrlId);

        // Closing from the notification stops the service, removes every notification and finishes
        // the screen.
        click(playing.contentView, R.id.closeNotification);
        assertNull(PlaylistService.getInstance());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(playlist.isFinishing());
    }

    @Test
    public void aPageSavedAfterTheScreenOpenedEndsThePlaylistWithoutATransitionSound() {
        // The last page is still being saved while the screen reads the listening figures.
        File saved = StorageFiles.getOrCreateDir("203", StorageFiles.getStorageLocation(context), context);
        // Renaming the page's folder while the screen opens hides it from the screen's figures; it
        // is put back before playback, so the service still finds and speaks it.
        File saving = new File(saved.getParentFile(), "203.part");
        assertTrue(saved.renameTo(saving));
        playlist = PlaylistPages.open();
        assertTrue(saving.renameTo(saved));
        // Row 2 is the last page, so once its four utterances end the service stops and the screen
        // finishes, as asserted below.
        playToTheEndWithoutATransitionSound(2);
        assertTrue(ArticleUtils.isSpeechComplete(context, "203"));
        assertNull(PlaylistService.getInstance());
        assertTrue(playlist.isFinishing());
    }

    @Test
    public void aPictureOnlyLastPageEndsThePlaylistAndLeavesNoNotification() throws Exception {
        // The last page's saved copy holds a picture and no text.
        org.apache.commons.io.FileUtils.writeStringToFile(StorageFiles.findArticleFile("203", context),
                "<html><body><img src=\"photo.jpg\"></body></html>", "UTF-8");
        playlist = PlaylistPages.open();
        // Row 1 is page "202"; once its four utterances end, the next page has no text, so the
        // playlist ends there.
        playToTheEndWithoutATransitionSound(1);
        assertTrue(ArticleUtils.isSpeechComplete(context, "202"));
        assertNull(PlaylistService.getInstance());
        // Half a second of settling before the count lets any late notification post show up in
        // it.
        AppFlow.settle(500);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    /** Plays from the given row, with the sound between pages failing, through four paragraphs. */
    private void playToTheEndWithoutATransitionSound(int row) {
        // Registering an IOException for the transition resource's data source makes every attempt
        // to load that sound fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://com.cyratix/" + R.raw.play_transition),
                new java.io.IOException("no sound"));
        PlaylistPages.passVoiceCheck(playlist);
        PlaylistPages.tapToPlay(playlist, row);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        // Four finishes end a page made of a title and three paragraphs.
        for (int j = 0; j < 4; j++) {
            tts.finish();
        }
    }

    /**
     * Polls up to 100 times, settling 50 ms each, for a record of type 2 with this articleId;
     * returns false rather than failing after about five seconds of looper time.
     */
    private boolean waitForReadRecord(String urlId) {
        for (int i = 0; i < 100; i++) {
            AppFlow.settle(50);
            // The records are scanned while holding the servers.api lock, so code that changes
            // them under that lock cannot do so mid-scan.
            synchronized (servers.api) {
                for (JsonObject record : user.records) {
                    if (record.get("type").getAsInt() == 2 && record.get("articleId").getAsString().equals(urlId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String text(RemoteViews views, int id) {
        // The RemoteViews are applied into a throwaway FrameLayout on each call, giving fresh
        // views whose text can be read.
        return ((TextView) views.apply(context, new FrameLayout(context)).findViewById(id)).getText().toString();
    }

    private void click(RemoteViews views, int id) {
        View button = views.apply(context, new FrameLayout(context)).findViewById(id);
        // performClick returns true only when the view has a click listener, so this fails on a
        // button with nothing attached; idling then delivers what the click sent.
        assertTrue(button.performClick());
        AppFlow.idle();
    }
}
