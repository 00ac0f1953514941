/*
 * Shared set-up for the playlist tests. save writes three pages to offline storage through
 * StorageFiles, adds them to the playlist with ArticleUtils, records them for the server user and
 * caches the page list. open then walks from the launcher to the main list and on to the playlist
 * screen. installSpeechEngine and passVoiceCheck answer the screen's voice-data check. tapToStart
 * and tapToPlay build, bind and start PlaylistService by hand, and DrivenTts lets a test decide
 * when each utterance ends.
 */
package com.cyratix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.cyratix.services.PlaylistService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.storage.StorageFiles;
import standin.ApiStandIn;
import testsupport.AppFlow;
import testsupport.WebPages;

/**
 * Test helper for the listening jobs: three pages saved for offline reading and put in the
 * playlist through the app's own calls, the way from the launcher to the playlist screen, and a
 * device speech engine the test drives.
 */
final class PlaylistPages {

    /**
     * IDS, TITLES and PARAGRAPHS share one index: page i has IDS[i], TITLES[i] and PARAGRAPHS[i].
     */
    static final String[] IDS = {"201", "202", "203"};
    static final String[] TITLES = {"Rivers of the north", "Bread at home", "Night trains"};
    /**
     * Page 0 has six paragraphs and pages 1 and 2 have three each.
     */
    static final String[][] PARAGRAPHS = {
            {"The northern rivers freeze early in the year and stay frozen until spring.",
                    "Fishermen cut holes in the ice and wait for hours in small wooden huts.",
                    "Children skate on the wide bends where the water runs slow and deep.",
                    "Trucks cross the thickest ice on roads marked out with poles and flags.",
                    "In April the ice groans and cracks for days before it finally breaks.",
                    "Then the rivers carry it down to the sea in great grey plates."},
            {"Good bread needs only flour, water, salt and a little yeast, and some patience.",
                    "Knead the dough until it is smooth and let it rise in a warm place for an hour.",
                    "Bake it in a hot oven until the crust is brown and it sounds hollow when tapped."},
            {"Night trains cross the continent while their passengers sleep in narrow bunks.",
                    "At the border the cars are lifted and their wheels changed to the wider gauge.",
                    "In the morning the dining car serves coffee as the mountains come into view."}};

    /** Paragraph j of page i as saved: its sentence said three times over. */
    static String paragraph(int page, int j) {
        // For example, paragraph(1, 0) is the bread sentence three times, joined by single spaces.
        String sentence = PARAGRAPHS[page][j];
        return sentence + " " + sentence + " " + sentence;
    }

    /** The device's speech engine: it speaks until the test says the utterance is done. */
    @Implements(TextToSpeech.class)
    public static class DrivenTts extends ShadowTextToSpeech {
        /**
         * Id of the utterance being spoken, kept so that finish can report it done.
         */
        private String utteranceId;

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // The parent gets a null id; the real id is kept here for finish.
            this.utteranceId = utteranceId;
            return super.speak(text, queueMode, params, null);
        }

        @Implementation
        protected boolean isSpeaking() {
            // True only while not stopped and after some text was spoken, so before any speak, or
            // after stop, it reports false.
            return !isStopped() && !TextUtils.isEmpty(getLastSpokenText());
        }

        /** The engine finishes the utterance it is speaking. */
        void finish() {
            // Reports the kept id as done to the app's listener, then idles so the app's reaction
            // runs before the test checks.
            getUtteranceProgressListener().onDone(utteranceId);
            AppFlow.idle();
        }

        static DrivenTts last() {
            // Returns the shadow of the newest TextToSpeech; the cast fails unless DrivenTts is
            // the shadow configured for the test.
            return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        }
    }

    /**
     * Saves the three pages for offline reading (the user's pages on the server and the cached
     * list), and adds them to the playlist as the list screen's playlist action does.
     */
    static String[] save(Context context, WebPages web, ApiStandIn.User user) throws Exception {
        // Storage must be mounted before saveArticle, which writes to the current storage
        // location.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] urls = new String[IDS.length];
        JSONArray folder = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            String[] paragraphs = new String[PARAGRAPHS[i].length];
            for (int j = 0; j < paragraphs.length; j++) {
                paragraphs[j] = paragraph(i, j);
            }
            // The served page carries the tripled paragraphs, so the saved copy does too.
            urls[i] = web.article("/page" + i, TITLES[i], paragraphs);
            // The save must succeed, or the test stops here.
            assertTrue(StorageFiles.saveArticle(urls[i], IDS[i], StorageFiles.getStorageLocation(context), context));
            ArticleUtils.addToPlaylist(urls[i], "127.0.0.1", TITLES[i], IDS[i], user.id,
                    "Mon, 01 Jan 2024 10:00:00 +0000", "0", 0, "1:00", "1", context);
            // The same fields go into the cached JSON list and, parsed with Gson, into the server
            // user's pages, so both sides agree.
            JSONObject page = new JSONObject().put("urlId", IDS[i]).put("url", urls[i]).put("urlTitle", TITLES[i])
                    .put("domain", "127.0.0.1").put("dateTime", "Mon, 01 Jan 2024 10:00:00 +0000").put("pimage", "0")
                    .put("author", "").put("readTime", "1:00").put("category", "News").put("read", 0).put("folderId", "1");
            folder.put(page);
            user.pages.add(new com.google.gson.JsonParser().parse(page.toString()).getAsJsonObject());
        }
        // Cached after the loop, so the list holds all three pages in folder "1".
        cacheList(context, folder);
        return urls;
    }

    /** The page list as a sign-in caches it, so the launcher opens the main list. */
    static void cacheList(Context context, JSONArray folder) throws Exception {
        // A small psjson: the user, one folder "1" with its pages, one empty highlight and no
        // notes.
        JSONObject psjson = new JSONObject().put("userId", "1")
                .put("folders", new JSONObject().put("1", "Read Later"))
                .put("userurls", new JSONObject().put("1", folder))
                .put("highlights", new JSONArray().put(new JSONObject())).put("notes", new JSONObject());
        // commit writes synchronously, so the launcher built next already reads the list.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson", psjson.toString()).commit();
    }

    /** Launcher, main list, then the bottom navigation's playlist item; waits for the listening figures. */
    static PlaylistActivity open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        BottomNavigationView nav = list.findViewById(R.id.bottom_navigation);
        // Selecting the playlist item starts PlaylistActivity; 300 ms of main-looper time pass
        // before the started activity is built.
        nav.setSelectedItemId(R.id.playlist_nav);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PlaylistActivity playlist = AppFlow.next(list, PlaylistActivity.class);
        // Another 300 ms lets the listening figures load before the screen is returned.
        AppFlow.settle(300);
        return playlist;
    }

    /** A device with a speech engine: the screen's voice-data check is answered "data present". */
    static void installSpeechEngine(Context context) {
        // A resolvable CHECK_TTS_DATA activity makes a speech engine appear installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.tts";
        info.activityInfo.name = "com.example.tts.CheckVoiceData";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.speech.tts.engine.CHECK_TTS_DATA"), info);
        // The transition sound gets a duration of 400 ms and no preparation delay, so the media
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.cyratix/" + R.raw.play_transition),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        // Every player the app creates replaces mediaPlayer, so it always holds the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
    }

    /** The last media player the app made. */
    static ShadowMediaPlayer mediaPlayer;

    /** Answers the voice-data check the playlist screen started. */
    static void passVoiceCheck(PlaylistActivity playlist) {
        // The check intent must be the next started activity; answering it with
        // CHECK_VOICE_DATA_PASS reports voice data present.
        Intent check = shadowOf(playlist).getNextStartedActivity();
        shadowOf(playlist).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
    }

    /**
     * Taps the row: Android then creates, starts and binds the service it asked for, and the
     * speech engine reports ready.
     */
    /** The intent the last tap started the service with. */
    static Intent started;

    static PlaylistService tapToPlay(PlaylistActivity playlist, int row) {
        // onInit(SUCCESS) is what the engine calls when ready; calling it here moves the service
        // past waiting for the engine.
        PlaylistService service = tapToStart(playlist, row);
        service.onInit(TextToSpeech.SUCCESS);
        AppFlow.idle();
        return service;
    }

    /** The row tap up to the started and bound service, its speech engine not ready yet. */
    static PlaylistService tapToStart(PlaylistActivity playlist, int row) {
        Context app = RuntimeEnvironment.getApplication();
        // The service is created first and registered as the bind answer for its component, so the
        // activity binds to this same instance.
        ServiceController<PlaylistService> controller = Robolectric.buildService(PlaylistService.class);
        PlaylistService service = controller.create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaylistService.class), service.onBind(null));
        tapRow(playlist, row);
        // The intent the tap passed to startService is replayed into onStartCommand with flags 0
        // and start id 1.
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller.withIntent(started).startCommand(0, 1);
        AppFlow.idle();
        return service;
    }

    static void tapRow(PlaylistActivity playlist, int row) {
        android.widget.ListView list = playlist.findViewById(R.id.playlistview);
        // getChildAt(row) needs the row laid out, while the item id comes from the adapter.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        AppFlow.idle();
    }

    /** What a user closing the notification does, so no service is left for the next test. */
    static void closeService() {
        // getInstance is null when no test started the service, and shutdown is then skipped.
        PlaylistService service = PlaylistService.getInstance();
        if (service != null) {
            service.shutdown();
        }
    }

    private PlaylistPages() {
    }
}
