/*
 * Robolectric tests for the reader's tools: speech with its footer, sharing, the browser, web
 * search and copy on a selection, the sendkindle action online and offline, and a reader opened
 * while the playlist speaks. Pages come from ReaderFixture, and the speech, dialogs, toasts and
 * started activities are checked through Robolectric shadows. Speech progress is driven by hand,
 * by calling onUtteranceCompleted or finishing the DrivenTts engine, so the order of calls in each
 * test is the order of events. tearDown closes the playlist service and then stops the fixture.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.cyratix.kindle.KindleBookActivity;
import com.cyratix.services.PlaylistService;
import com.cyratix.kindle.KindleSetupActivity;

import libs.mjn.prettydialog.PrettyDialog;
import premium.PremiumManager;
import testsupport.AppFlow;

/** The reader's tools: listening, sharing, the browser, web search, copy and send to Kindle. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsJobsTest {

    private ReaderFixture app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderFixture();
    }

    @After
    public void tearDown() {
        // This runs after every test, including those that never start the playlist service.
        PlaylistPages.closeService();
        app.stop();
    }

    @Test
    public void listeningSpeaksTheParagraphsOneByOneWithTheFooterControls() throws Exception {
        // The device has a speech engine whose voice-data check the reader asks for.
        Intent check = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
        // The resolve info lets the reader's CHECK_TTS_DATA intent find an activity, so the reader
        // launches it for a result.
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = "com.example.tts";
        engine.activityInfo.name = "CheckVoiceData";
        shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(check, engine);

        PageDisplayActivity reader = app.openText("120", "Spoken page", "First said.", "Then this.", "Last words.");
        // Answering the check with CHECK_VOICE_DATA_PASS makes the reader create its TextToSpeech,
        // and success in onInit makes it ready to speak.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Listening starts at the first paragraph and shows the footer.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_tts_listen));
        assertEquals("First said.", speech.getLastSpokenText());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.listen_footer).getVisibility());

        // Each completion with the "psspeak" id moves on to the next paragraph.
        reader.onUtteranceCompleted("psspeak");
        assertEquals("Then this.", speech.getLastSpokenText());
        // Next skips straight to the third and last paragraph.
        reader.findViewById(R.id.listenNext).performClick();
        assertEquals("Last words.", speech.getLastSpokenText());
        // One tap on speed changes the button to 1.5x and stores a rate of 1.5.
        reader.findViewById(R.id.listenSpeed).performClick();
        assertEquals("1.5x", ((Button) reader.findViewById(R.id.listenSpeed)).getText().toString());
        assertEquals(1.5f, ArticleUtils.getSpeechRate(app.context), 0f);

        // The engine reports the paragraph cut short by "next", then the last one finishing.
        reader.onUtteranceCompleted("psspeak");
        assertEquals("Last words.", speech.getLastSpokenText());
        reader.onUtteranceCompleted("psspeak");
        // Once the last paragraph completes, speech is recorded as complete for page "120";
        // closing then hides the footer.
        assertTrue(ArticleUtils.isSpeechComplete(app.context, "120"));
        reader.findViewById(R.id.listenClose).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.listen_footer).getVisibility());
    }

    @Test
    public void thePageIsSharedAndOpenedInTheBrowser() throws Exception {
        String url = app.page("121", "Shared page", "Tell a friend.");
        PageDisplayActivity reader = app.open("Shared page");
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_social_share));
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent: the title, a newline,
        // then the URL as text, and the title as subject.
        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared page\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared page", send.getStringExtra(Intent.EXTRA_SUBJECT));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_location_web_site));
        // The browser action views the page's own URL.
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void selectedTextIsSearchedOnTheWebAndCopied() throws Exception {
        PageDisplayActivity reader = app.openText("122", "Curious page", "What is a quasar anyway?");
        // The selection menu sends the selected text as the web search query.
        ReaderFixture.select(reader, "quasar");
        ReaderFixture.tapSelectionItem(reader, R.id.select_websearch);
        Intent search = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("quasar", search.getStringExtra(SearchManager.QUERY));

        ReaderFixture.select(reader, "a quasar");
        // Copy puts the selection on the clipboard and confirms with a toast.
        ReaderFixture.tapSelectionItem(reader, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) app.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a quasar", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(reader.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToKindleAsksForTheAddressThenSends() throws Exception {
        String url = app.page("123", "Kindle page", "Long form.");
        PageDisplayActivity reader = app.open("Kindle page");
        // With no saved address, the reader shows a snackbar, and its action leads to
        // KindleSetupActivity.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        AppFlow.idle();
        reader.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppFlow.next(reader, KindleSetupActivity.class);

        // Once an address is saved, the send goes through the API, and its record keeps the page
        // URL and the address.
        ArticleUtils.saveKindleEmail(app.context, "me@kindle.example");
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        AppFlow.settle(800);
        assertEquals(url, app.user.kindleSent.get(0).get("urls").getAsString());
        assertEquals("me@kindle.example", app.user.kindleSent.get(0).get("email").getAsString());
        assertEquals(reader.getString(R.string.kindle_book_send_success_single), ShadowToast.getTextOfLatestToast());
        // After the API is set to answer errors, the same action ends with the failure toast.
        KindleJobsTest.apiAnswersErrors();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        AppFlow.settle(800);
        assertEquals(reader.getString(R.string.kindle_book_send_failed), ShadowToast.getTextOfLatestToast());

        // With kindle_edit_title on, the reader opens KindleBookActivity with the page title
        // instead of sending at once.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putBoolean("kindle_edit_title", true).commit();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        KindleBookActivity book = AppFlow.next(reader, KindleBookActivity.class);
        assertEquals("Kindle page", book.getIntent().getStringExtra("title"));
    }

    @Test
    public void offlineSendToKindleNeedsPremiumAndIsThenQueued() throws Exception {
        app.page("124", "Offline kindle", "Saved for later.");
        app.save("124", "1.html", "<html><body><p>Saved for later.</p></body></html>");
        ArticleUtils.saveKindleEmail(app.context, "me@kindle.example");
        app.offline();
        PageDisplayActivity reader = app.open("Offline kindle");
        // Offline and without premium, a PrettyDialog appears and nothing is queued.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        assertFalse(app.syncQueue().contains("sendtokindle"));

        // With premium granted, the same action queues a sendtokindle job and tells the user by
        // toast.
        PremiumManager.grantPremium(app.context);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_sendkindle));
        assertTrue(app.syncQueue().contains("\"operation\":\"sendtokindle\""));
        assertEquals(reader.getString(R.string.kindle_send_offline_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PlaylistPages.DrivenTts.class)
    public void theReaderOpenedFromThePlayingPlaylistTakesOverItsSpeech() throws Exception {
        PlaylistPages.save(app.context, app.web, app.user);
        PlaylistPages.installSpeechEngine(app.context);
        PlaylistActivity playlist = PlaylistPages.open();
        PlaylistPages.passVoiceCheck(playlist);
        // The playlist starts playing the first row, and finishing the first utterance moves its
        // speech forward before the row is tapped.
        PlaylistService service = PlaylistPages.tapToPlay(playlist, 0);
        PlaylistPages.DrivenTts tts = PlaylistPages.DrivenTts.last();
        tts.finish();
        PlaylistPages.tapRow(playlist, 0);
        PageDisplayActivity reader = AppFlow.next(playlist, PageDisplayActivity.class);

        // The reader speaks through the service's engine: no voice check, no engine of its own.
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
        // The last DrivenTts is still the service's engine, so the reader created no engine of its
        // own.
        assertTrue(tts == PlaylistPages.DrivenTts.last());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.listen_footer).getVisibility());
        // The footer is shown with its play button tagged "play", matching the ongoing speech.
        assertEquals("play", reader.findViewById(R.id.listenPlay).getTag());
        tts.finish();
        // Finishing again speaks the next paragraph of the first page through the same engine.
        assertEquals(PlaylistPages.paragraph(0, 1), tts.getLastSpokenText());

        // Pause from the notification reaches the reader's footer.
        shadowOf(service).getLastForegroundNotification().contentView.apply(app.context, new FrameLayout(app.context))
                .findViewById(R.id.play_pause).performClick();
        AppFlow.idle();
        // Pausing from the notification stops the service's speech and switches the footer
        // button's tag to "pause".
        assertFalse(service.speaking);
        assertEquals("pause", reader.findViewById(R.id.listenPlay).getTag());
        assertFalse(tts.isSpeaking());
    }
}
