/*
 * Builds a signed-in test world for the reader tests by starting the servers, serving article
 * pages through WebPages and mirroring each page into the psjson document cached in the "response"
 * preferences, so the app's main list shows it. Each change (page, highlight, note) edits the
 * in-memory psjson and then rewrites the whole preference through store, so the cache always
 * matches the last call. Pages are opened the way a user would: launch HomeActivity, follow to
 * UrlDisplayActivity, click the row with the matching title and land in PageDisplayActivity.
 * openText also saves a text copy, turns on the text view and simulates the load finishing through
 * the WebView shadow and the HTMLOUT bridge. stop must run after each test to shut the web pages
 * and servers down.
 */
package com.cyratix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.storage.StorageFiles;
import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;
import testsupport.WebPages;

/**
 * Test helper for the reader, highlight and note jobs: a signed-in user with pages served on
 * 127.0.0.1 and cached in psjson, opened from the main list as a user would.
 */
final class ReaderFixture {

    final Context context = RuntimeEnvironment.getApplication();
    final StandInServers servers = new StandInServers();
    final WebPages web;
    final ApiStandIn.User user;
    /**
     * The in-memory cache document is the one source for what gets stored: it is only ever written
     * out by store and never read back from preferences.
     */
    private final JSONObject psjson = new JSONObject();

    /**
     * Servers start before signing in because Session.signIn talks to servers.api, and the user id
     * must exist before the skeleton is built. That skeleton has folder "1", an empty page array
     * under the same key in userurls, and empty highlights and notes. It is stored at once so the
     * app finds a well-formed cache even before any page is added.
     */
    ReaderFixture() throws Exception {
        // A device with its external storage mounted, so pages are kept there (storage_location "1").
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        servers.start();
        web = new WebPages();
        user = Session.signIn(context, servers.api);
        psjson.put("userId", user.id);
        psjson.put("folders", new JSONObject().put("1", "Read Later"));
        psjson.put("userurls", new JSONObject().put("1", new JSONArray()));
        psjson.put("highlights", new JSONArray());
        psjson.put("notes", new JSONObject());
        store();
    }

    void stop() {
        web.stop();
        servers.stop();
    }

    /** A saved article page on the server and in the cached list; answers its URL. */
    String page(String urlId, String title, String... paragraphs) throws Exception {
        // The article is served under "/p" plus the id, so id 101 gives "/p101", and the answered
        // URL is used for both the server record and the cached row.
        String url = web.article("/p" + urlId, title, paragraphs);
        JsonObject page = new JsonObject();
        page.addProperty("urlId", urlId);
        page.addProperty("url", url);
        page.addProperty("urlTitle", title);
        page.addProperty("domain", "127.0.0.1");
        page.addProperty("category", "News");
        page.addProperty("folderId", "1");
        page.addProperty("read", 0);
        // The server record (Gson) and the cached row (org.json) are separate objects, and tests
        // check each one, for example the read count in user.pages.
        user.pages.add(page);
        // The row goes into folder "1", the only folder the constructor creates, with read
        // starting at 0.
        psjson.getJSONObject("userurls").getJSONArray("1").put(new JSONObject()
                .put("urlId", urlId).put("url", url).put("urlTitle", title).put("dateTime", "")
                .put("pimage", "0").put("author", "").put("readTime", "3:00").put("category", "News")
                .put("read", 0));
        store();
        return url;
    }

    /** A highlight and a note already on the page, as a sync from the server leaves them. */
    void highlight(String urlId, String text) throws Exception {
        // Highlights is an array of one-key objects, one per page id. The loop keeps the last
        // match, and since only this method adds entries, each page has at most one.
        JSONArray all = psjson.getJSONArray("highlights");
        JSONObject forPage = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).has(urlId)) {
                forPage = all.getJSONObject(i);
            }
        }
        // For the first highlight on a page, a new object holding an empty array is appended and
        // then filled on the next line.
        if (forPage == null) {
            all.put(forPage = new JSONObject().put(urlId, new JSONArray()));
        }
        forPage.getJSONArray(urlId).put(new JSONObject().put("hitext", text).put("hicolor", "1"));
        store();
    }

    void note(String urlId, String text) throws Exception {
        // Notes map a page id to one text, so a second call for the same page replaces the earlier
        // note.
        psjson.getJSONObject("notes").put(urlId, text);
        store();
    }

    private void store() {
        // commit writes at once, so an activity built right after reads the updated cache.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit()
                .putString("psjson", psjson.toString()).commit();
    }

    /** Writes a saved copy of the page: "1.html" (the web page), "1text.html" or "2text.html". */
    File save(String urlId, String suffix, String html) throws IOException {
        // The folder depends on the storage location, which follows from the mounted external
        // storage set in the constructor. The file name is the id followed by the suffix, so 105
        // with "2text.html" gives "1052text.html".
        int location = StorageFiles.getStorageLocation(context);
        File file = new File(StorageFiles.getOrCreateDir(urlId, location, context), urlId + suffix);
        try (FileWriter out = new FileWriter(file)) {
            out.write(html);
        }
        return file;
    }

    /** A text-view page the way the app writes it: title, then ".articlepara" paragraphs. */
    static String articleHtml(String title, String... paragraphs) {
        // The title goes both into the head and into the h1 with id pstxttitle, and the paragraphs
        // go inside the main-content div that carries the paperspandiv attribute.
        StringBuilder html = new StringBuilder("<html><head><title>").append(title)
                .append("</title></head><body><h1 id=\"pstxttitle\">").append(title)
                .append("</h1><div id=\"content\"><div paperspandiv=\"1\" id=\"main-content\">");
        for (int i = 0; i < paragraphs.length; i++) {
            // On click each paragraph passes its text and its zero-based index to
            // HTMLOUT.getParagraph, the same bridge name that bridge() looks up.
            html.append("<p class=\"articlepara\" onclick=\"HTMLOUT.getParagraph(this.innerText, ").append(i)
                    .append(")\">").append(paragraphs[i]).append("</p>");
        }
        html.append("</div></div>");
        // Pads the html with spaces to at least 200 characters before closing the body; longer
        // pages are left as they are.
        while (html.length() < 200) {
            html.append(' ');
        }
        return html.append("</body></html>").toString();
    }

    /** Opens the page in the text view (the "open_textview" setting with a saved service extract). */
    PageDisplayActivity openText(String urlId, String title, String... paragraphs) throws Exception {
        page(urlId, title, paragraphs);
        // Saved as "2text.html", the copy the text view prefers when both extracts exist.
        save(urlId, "2text.html", articleHtml(title, paragraphs));
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("open_textview", true).commit();
        PageDisplayActivity reader = open(title);
        // The page has loaded: the WebView reports full progress and its script hands over the html.
        shadowOf(reader.webView).getWebChromeClient().onProgressChanged(reader.webView, 100);
        // The bridge receives the same html the file holds, as the page's own script would hand it
        // over, and settle then lets the resulting work run.
        bridge(reader).processHTML(articleHtml(title, paragraphs));
        AppFlow.settle(300);
        return reader;
    }

    static PageDisplayActivity.JsBridge bridge(PageDisplayActivity reader) {
        // The reader registers its JsBridge on the WebView under the name HTMLOUT; the cast fails
        // if some other object is registered there.
        return (PageDisplayActivity.JsBridge) shadowOf(reader.webView).getJavascriptInterface("HTMLOUT");
    }

    /** A long press on the text: the page's selection script answers with the selected text. */
    static void select(PageDisplayActivity reader, String text) {
        // WebView hands its long press to the view's listener through its provider, absent here.
        shadowOf(reader.webView).getOnLongClickListener().onLongClick(reader.webView);
        // The long press makes the reader evaluate a script, and its callback is fed the text
        // quoted as a JSON string, the way a WebView returns string values: quasar arrives with
        // its surrounding quotes.
        shadowOf(reader.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(org.json.JSONObject.quote(text));
        AppFlow.idle();
    }

    /** Taps an item of the reader's open selection menu. */
    static void tapSelectionItem(PageDisplayActivity reader, int itemId) {
        // This needs the selection action mode that select has just opened.
        reader.webView.actionMode.getMenu().performIdentifierAction(itemId, 0);
        AppFlow.idle();
    }

    String syncQueue() {
        // Answers an empty string while no sync job has been queued.
        return context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE).getString("syncJobJson", "");
    }

    String psjson() {
        return context.getSharedPreferences("response", Context.MODE_PRIVATE).getString("psjson", "");
    }

    void offline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both calls are made so that any connectivity check the app makes finds no network.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The main list, opened by the launcher from the cached list. */
    UrlDisplayActivity list() {
        // setup runs the launcher through its lifecycle, and AppFlow.next follows to the list
        // activity it starts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return AppFlow.next(home, UrlDisplayActivity.class);
    }

    /** Taps the page's row in the main list and follows into the reader. */
    PageDisplayActivity open(String title) {
        UrlDisplayActivity list = list();
        ListView rows = list.findViewById(android.R.id.list);
        // Only PageItem rows with an exactly equal title match; other adapter items are skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof UrlDisplayActivity.PageItem && title.equals(((UrlDisplayActivity.PageItem) item).title)) {
                shadowOf(rows).performItemClick(i);
                return AppFlow.next(list, PageDisplayActivity.class);
            }
        }
        // Fails the test when no row carries the title, for example when the list leaves that page
        // out.
        throw new AssertionError("no row " + title);
    }
}
