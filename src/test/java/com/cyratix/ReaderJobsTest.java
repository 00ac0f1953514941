/*
 * Robolectric tests that drive the reader through ReaderFixture and check the effects: the URL or
 * file the WebView loads, the request log on the servers, the cached psjson, the sync queue in
 * syncPreferences and the reading position saved in readingpagesps. Each test gets a fresh
 * fixture, stopped in tearDown. A page load is simulated by reporting progress 100 to the
 * WebView's chrome client, because the shadowed WebView renders nothing. Preference changes are
 * committed before the reader opens so it starts with them.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppFlow;

/** Reading a page: online, offline, the text view, the display panel, scrolling and paging. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    private ReaderFixture app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderFixture();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The reader treats progress 100 as the page having loaded, which is the point where read
     * status is handled.
     */
    private static void pageLoaded(PageDisplayActivity reader) {
        shadowOf(reader.webView).getWebChromeClient().onProgressChanged(reader.webView, 100);
    }

    /**
     * Reads the same queue as ReaderFixture.syncQueue; an empty string means nothing was queued.
     */
    private String syncQueue() {
        return app.context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE).getString("syncJobJson", "");
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app.context).edit();
    }

    @Test
    public void onlineTheReaderLoadsThePageAndSendsReadStatusOnce() throws Exception {
        // A second page is added first, so the page under test sits at index 1 of user.pages.
        app.page("100", "Other page", "Something else entirely.");
        String url = app.page("101", "First page", "One paragraph of text.", "Another paragraph.");
        PageDisplayActivity reader = app.open("First page");
        assertEquals(url, shadowOf(reader.webView).getLastLoadedUrl());

        // Progress is reported twice to show that read status goes to the server only once per
        // opening.
        pageLoaded(reader);
        pageLoaded(reader);
        AppFlow.settle(1000);
        assertEquals(1, app.servers.received.stream().filter(r -> r.endsWith("oauth/add_read_stats")).count());
        // Read moves from 0 to 2 both on the server record for page 101 and in the cached list.
        assertEquals(2, app.user.pages.get(1).get("read").getAsInt());
        String cached = app.context.getSharedPreferences("response", 0).getString("psjson", "");
        assertTrue(cached.contains("\"urlId\":\"101\"") && cached.contains("\"read\":2"));
    }

    @Test
    public void offlineTheReaderLoadsTheSavedPageAndQueuesReadStatus() throws Exception {
        app.page("102", "Saved page", "Kept for the train.");
        // Only the "1.html" web copy is saved, and the test checks that the reader loads it by its
        // file URL.
        java.io.File saved = app.save("102", "1.html", "<html><body><p>Kept for the train.</p></body></html>");
        app.offline();
        PageDisplayActivity reader = app.open("Saved page");
        assertEquals("file://" + saved.getPath(), shadowOf(reader.webView).getLastLoadedUrl());

        pageLoaded(reader);
        // Offline, the read status is queued as a statusread job and no add_read_stats request
        // reaches the server.
        assertTrue(syncQueue().contains("\"operation\":\"statusread\""));
        assertFalse(app.servers.received.stream().anyMatch(r -> r.endsWith("add_read_stats")));
    }

    @Test
    public void withTheTextViewOnTheReaderLoadsTheServiceExtractFirst() throws Exception {
        app.page("103", "Text page", "Plain words.");
        // Both extracts are saved, and the reader must choose the "2text.html" service copy over
        // the local one.
        app.save("103", "1text.html", ReaderFixture.articleHtml("Local extract", "Plain words."));
        java.io.File service = app.save("103", "2text.html", ReaderFixture.articleHtml("Service extract", "Plain words."));
        prefs().putBoolean("open_textview", true).commit();
        PageDisplayActivity reader = app.open("Text page");
        assertEquals("file://" + service.getPath(), shadowOf(reader.webView).getLastLoadedUrl());
        assertTrue(reader.textViewMode);
    }

    @Test
    public void offlineWithoutASavedCopyTheReaderExplains() throws Exception {
        app.page("104", "Never saved", "Nothing on disk.");
        app.offline();
        // The main list refuses the row; a link from elsewhere (e.g. Highlights) still opens it.
        android.content.Intent intent = new android.content.Intent(app.context, PageDisplayActivity.class)
                .putExtra("url", "http://127.0.0.1/none").putExtra("urlid", "104").putExtra("urlTitle", "Never saved");
        // The reader is built straight from an intent carrying url, urlid and urlTitle, as another
        // screen would send it.
        PageDisplayActivity reader = org.robolectric.Robolectric.buildActivity(PageDisplayActivity.class, intent).setup().get();
        // With no saved copy and no network, the reader's answer is an alert whose title is the
        // noofflinepage_title string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.noofflinepage_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void theTextToggleExtractsThroughTheServiceAndBack() throws Exception {
        String url = app.page("105", "Long read", "The first long paragraph of this article is here.",
                "The second paragraph follows with more words in it.", "A third paragraph closes the piece.");
        PageDisplayActivity reader = app.open("Long read");
        // With no saved extract, the toggle posts to the extraction service, and settle gives that
        // request time to finish.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_view));
        AppFlow.settle(3000);
        assertTrue(app.servers.received.contains("POST /text/extract.php"));
        String copy = shadowOf(reader.webView).getLastLoadedUrl();
        // The extract is written as the id plus "2text.html" inside the page's folder, then loaded
        // from there.
        assertTrue(copy.endsWith("/105/1052text.html"));
        assertTrue(reader.textViewMode);
        // The template is read as one line: its script must survive that, and leave size and background to the app.
        org.jsoup.nodes.Document text = org.jsoup.Jsoup.parse(new java.io.File(copy.substring("file://".length())), "UTF-8");
        // Block and line comments are stripped before searching, so a function name that appears
        // only in a comment does not count.
        String script = text.select("script:not([src])").html().replaceAll("/\\*.*?\\*/", "").replaceAll("//.*", "");
        for (String function : new String[] {"doHighlight", "placeHighlights", "manualReplace", "updateHyperColor", "reportSelection"}) {
            assertTrue(function, script.contains("function " + function + "("));
        }
        // The pattern keeps only the inside of the body rule. If the style has no body rule,
        // replaceAll leaves the whole style text, and that text is checked instead.
        String body = text.select("style").html().replaceAll("(?s).*body \\{([^}]*)}.*", "$1");
        assertFalse(body, body.contains("font-size") || body.contains("background"));

        // A second tap toggles back to the web page at its original URL and leaves the text view.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_view));
        assertEquals(url, shadowOf(reader.webView).getLastLoadedUrl());
        assertFalse(reader.textViewMode);
    }

    @Test
    public void theDisplayPanelSetsFontSizeNightModeFontFaceAndBrightness() throws Exception {
        app.page("106", "Styled page", "Words to style.");
        app.save("106", "2text.html", ReaderFixture.articleHtml("Styled page", "Words to style."));
        prefs().putBoolean("open_textview", true).commit();
        PageDisplayActivity reader = app.open("Styled page");
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_display_settings));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readingDisplayLayout).getVisibility());

        // The high font size button sets the WebView's default font size to 17, which is saved as
        // the string "17".
        reader.findViewById(R.id.fontSizeHigh).performClick();
        assertEquals(17, reader.webView.getSettings().getDefaultFontSize());
        reader.findViewById(R.id.nightMode).performClick();
        // Night mode is recorded both through ArticleUtils and as the dark_mode preference.
        assertEquals("nightmode", ArticleUtils.getNightModeJson(app.context, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.context).getBoolean("dark_mode", false));
        Spinner faces = reader.findViewById(R.id.fontFaceChange);
        // Spinner position 2 picks Lato, applied by evaluating a script on the body and stored
        // with the font size in the reading position.
        faces.setSelection(2);
        AppFlow.idle();
        assertEquals("document.body.style.fontFamily='Lato';", shadowOf(reader.webView).getLastEvaluatedJavascript());
        JSONObject saved = new JSONObject(app.context.getSharedPreferences("readingpagesps", 0).getString("readingposition", "{}"));
        assertEquals("17", saved.getString("fontsizejson"));
        assertEquals("Lato", saved.getString("fontfacejson"));

        SeekBar brightness = reader.findViewById(R.id.brightnessBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        // Progress 204 out of 255 gives a window brightness of 0.8 (204 / 255 = 0.8), applied once
        // tracking stops.
        drag.onProgressChanged(brightness, 204, true);
        drag.onStopTrackingTouch(brightness);
        assertEquals(0.8f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** A page longer than the screen: WebView content height under Robolectric is otherwise 0. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class ShadowLongPage extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        protected int getContentHeight() {
            return 20000;
        }

        @org.robolectric.annotation.Implementation
        protected float getScale() {
            return 1f;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowLongPage.class)
    public void tiltingUpScrollsThePageAndContinuousModeKeepsScrolling() throws Exception {
        app.page("107", "Tilted page", "Scroll me.");
        // tiltscroll_length "5" is the step in pixels: a single tilt scrolls the page by exactly
        // 5.
        prefs().putBoolean("autoscroll_tiltup", true).putString("tiltscroll_length", "5").commit();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the reader opens so that it has a sensor to listen to.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        PageDisplayActivity reader = app.open("Tilted page");
        pageLoaded(reader);

        // A flat reading (y 0) followed by a tilt (y 3) triggers one scroll; idling two seconds
        // lets the posted work run.
        tilt(sensors, 0f);
        tilt(sensors, 3f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(5, reader.webView.getScrollY());
        // Without continuous mode, one tilt moves the page a single step and autoscrolling does
        // not stay on.
        assertFalse(reader.autoScrolling);

        // With continuous mode on, the same tilt keeps scrolling, so after two seconds the page
        // has moved well beyond one step of 5.
        prefs().putBoolean("autoscroll_continuous", true).commit();
        tilt(sensors, 0f);
        tilt(sensors, 3f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(reader.continuousScroll);
        assertTrue(reader.webView.getScrollY() > 10);
    }

    private static void tilt(android.hardware.SensorManager sensors, float y) {
        // Each event is x 0, the given y and z 9, so only the y value changes between readings.
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), new float[]{0f, y, 9f}).build());
    }

    @Test
    public void theVolumeKeysTurnPagesWhenTheSettingIsOn() throws Exception {
        app.page("108", "Paged page", "Page me.");
        PageDisplayActivity reader = app.open("Paged page");
        // With the setting off, the WebView does not consume the volume key, which is left to the
        // system.
        assertFalse(reader.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        prefs().putBoolean("scroll_volume", true).commit();
        // The reader is opened again after the setting changes, so it starts with volume paging
        // on.
        reader = app.open("Paged page");
        assertTrue(reader.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Both the down and the up event are consumed, and the window goes fullscreen.
        assertTrue(reader.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue((reader.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void aSwipeFromTheLeftEdgeGoesBackToTheList() throws Exception {
        app.page("109", "Swiped page", "Swipe me.");
        PageDisplayActivity reader = app.open("Swiped page");
        // A right swipe starting 20 px from the left edge: five moves of 60 px, 10 ms apart, then
        // a release at x 380, all at y 400.
        long t = android.os.SystemClock.uptimeMillis();
        reader.webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 400, 0));
        for (int i = 1; i <= 5; i++) {
            reader.webView.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 60 * i, 400, 0));
        }
        reader.webView.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 380, 400, 0));
        // Up to the list (NavUtils.navigateUpTo, which Robolectric does not follow): the page is
        // paused and its reading position kept.
        assertTrue(shadowOf(reader.webView).wasOnPauseCalled());
        // The reading position is saved under the page id, here "109".
        assertTrue(app.context.getSharedPreferences("readingpagesps", 0).getString("readingposition", "").contains("\"109\""));
    }
}
