/*
 * Builds the shared setting for the main-list tests. The constructor starts the servers and signs
 * a user in. page() adds pages to that user's server-side data, and cache() fetches the full list
 * over HTTP and stores it where the app keeps its cached copy. launch() chains cache() with a
 * HomeActivity start, so the list opens from that copy. The static helpers read and drive
 * UrlDisplayActivity as a user would, and most of them idle the main looper before reading
 * results; call stop() when a test ends.
 */
package com.cyratix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/**
 * Test helper for the main-list jobs: a signed-in user whose pages and folders live on the
 * stand-in server, the list the launcher opens, and the taps a user makes on it.
 */
final class MainListFixture {

    final Context context = RuntimeEnvironment.getApplication();
    final StandInServers servers = new StandInServers();
    final ApiStandIn.User user;
    /**
     * page() hands out ids counting up from 500, so the first page gets "500" and the next "501",
     * each unique within one fixture.
     */
    private int nextId = 500;

    MainListFixture() throws Exception {
        // The servers start first because Session.signIn is given the api they expose.
        servers.start();
        user = Session.signIn(context, servers.api);
    }

    void stop() {
        servers.stop();
    }

    /** A page on the server in the given folder; answers its urlId. */
    String page(String folderId, String title, String url, String readTime, String author) {
        String urlId = String.valueOf(nextId++);
        JsonObject page = new JsonObject();
        page.addProperty("urlId", urlId);
        page.addProperty("url", url);
        page.addProperty("urlTitle", title);
        // Keeps only the host. The first replaceFirst strips an http or https scheme, and the
        // second drops everything from the first slash, so an address with a path reduces to its
        // host name.
        page.addProperty("domain", url.replaceFirst("https?://", "").replaceFirst("/.*", ""));
        page.addProperty("dateTime", "Mon, 01 Jan 2024 10:00:00 GMT");
        page.addProperty("pimage", "0");
        page.addProperty("author", author);
        page.addProperty("readTime", readTime);
        page.addProperty("category", "News");
        page.addProperty("read", 0);
        page.addProperty("folderId", folderId);
        // The page is added straight to the user's server-side pages, so the app only gets it
        // through a later oauth/all fetch, such as cache() or a pull to refresh.
        user.pages.add(page);
        return urlId;
    }

    /** Stores the server's list as the app's cached list, as an earlier sync left it. */
    void cache() throws Exception {
        // issueTokens answers JSON text, and only its access_token is used, as a bearer token
        // below.
        String token = new Gson().fromJson(servers.api.issueTokens(user), JsonObject.class).get("access_token").getAsString();
        // The base address comes from the cyratix.api.url system property, which must end with a
        // slash because "oauth/all" is appended directly.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("cyratix.api.url") + "oauth/all").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = http.getInputStream()) {
            // The response body is stored unchanged under psjson, the key LauncherTest fills by
            // hand.
            context.getSharedPreferences("response", Context.MODE_PRIVATE).edit()
                    .putString("psjson", new String(in.readAllBytes(), StandardCharsets.UTF_8)).commit();
        }
        // Clears the fixture's own fetch from the request log, so received() reports only requests
        // the app makes afterwards.
        servers.received.clear();
    }

    String psjson() {
        return context.getSharedPreferences("response", Context.MODE_PRIVATE).getString("psjson", "");
    }

    String syncQueue() {
        return context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE).getString("syncJobJson", "");
    }

    /**
     * Looks for an exact request line while holding the list's lock, so received("oauth/all")
     * matches only "POST /api/oauth/all".
     */
    boolean received(String path) {
        synchronized (servers.received) {
            return servers.received.contains("POST /api/" + path);
        }
    }

    /**
     * Marks the default network inactive and removes the active network info, so a connectivity
     * check through either reports no connection.
     */
    void offline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The launcher, opening the main list from the cached list. */
    UrlDisplayActivity launch() throws Exception {
        // Caching comes first so HomeActivity finds a stored list and forwards to the main list
        // instead of showing the login form.
        cache();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        AppFlow.settle(300);
        return list;
    }

    /** The titles the page list shows, in order. */
    static List<String> titles(UrlDisplayActivity list) {
        ListView rows = list.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Only PageItem rows are collected, and any other adapter item is skipped.
            if (item instanceof UrlDisplayActivity.PageItem) {
                titles.add(((UrlDisplayActivity.PageItem) item).title);
            }
        }
        return titles;
    }

    /** Opens the search, types the key and returns the titles it shows. */
    static List<String> search(UrlDisplayActivity list, String key) {
        // Search is opened through the options-menu handler with the search item's id, as an
        // action bar tap would open it.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_search));
        EditText box = list.findViewById(R.id.search_box);
        box.setText(key);
        AppFlow.settle(300);
        return titles(list);
    }

    /** Closes the search (x) and returns the titles the list shows again. */
    static List<String> closeSearch(UrlDisplayActivity list) {
        list.findViewById(R.id.removeBtnSearch).performClick();
        AppFlow.settle(200);
        return titles(list);
    }

    /**
     * Answers the adapter position of the first PageItem with exactly that title. This can differ
     * from its index in titles() when non-page items come first, and it throws AssertionError when
     * no row matches.
     */
    static int row(UrlDisplayActivity list, String title) {
        ListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof UrlDisplayActivity.PageItem && title.equals(((UrlDisplayActivity.PageItem) item).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Checks the rows with the given titles (long press, then taps) and picks the action. */
    static void act(UrlDisplayActivity list, int actionId, String... titles) {
        ListView rows = list.findViewById(android.R.id.list);
        // Every row is unchecked first, so checks left from an earlier act() call cannot join this
        // action.
        for (int i = 0; i < rows.getCount(); i++) {
            rows.setItemChecked(i, false);
        }
        for (String title : titles) {
            rows.setItemChecked(row(list, title), true);
        }
        AppFlow.idle();
        // The list's own action mode and its multi-choice callback, as the action bar item reaches them.
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(rows, "mChoiceActionMode");
        android.view.ActionMode.Callback callback = org.robolectric.util.ReflectionHelpers.getField(rows, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, new org.robolectric.fakes.RoboMenuItem(actionId));
        AppFlow.idle();
    }

    /** The latest material dialog, after its positive button is pressed. */
    static MaterialDialog positive() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Only the positive button is pressed, and the dialog is returned so callers can still
        // inspect it.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppFlow.idle();
        return dialog;
    }

    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles first so a start posted to the main looper is recorded, and answers null when nothing
     * was started.
     */
    Intent nextStarted(android.app.Activity from) {
        AppFlow.idle();
        return shadowOf(from).getNextStartedActivity();
    }
}
