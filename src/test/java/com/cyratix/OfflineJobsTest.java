/*
 * Drives the offline-download path end to end under Robolectric. Each test seeds pages for the
 * fixture's user and serves their HTML from a local WebPages server, then launches the main list.
 * It picks the JobScheduler job the app queued: sync=true for the automatic run after launch,
 * sync=false for chosen pages. It then runs DownloadJobService by hand until the service reports
 * the job finished. The assertions read the saved files, laid out as root/id/id+suffix, along with
 * the download bookkeeping preferences and the full-text index. setUp resets the index singletons
 * and fakes mounted storage and a Wi-Fi network before any test, and tearDown stops both servers.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.cyratix.sync.DownloadJobService;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import app.search.ArticleIndex;
import app.storage.StorageFiles;
import testsupport.AppFlow;
import testsupport.WebPages;

/**
 * Offline copies: the download job (all pages or the chosen ones), the reader-mode article file,
 * the storage location and the full-text index.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    /**
     * Body text for the article pages; tests repeat or prefix it so pages carry a full paragraph,
     * unlike the four-word note in the sync test.
     */
    private static final String LONG = "The river town kept its old bridge, and every morning the ferry carried "
            + "workers, teachers and traders across the slow brown water while gulls circled overhead.";

    /**
     * Built fresh in every setUp, and context comes from it, so the app, the preferences and the
     * job scheduler are one Robolectric application throughout a test.
     */
    private MainListFixture app;
    /**
     * Local web server the article URLs point at; put and article register a path and return its
     * full URL, which the tests then store as the page's url.
     */
    private WebPages web;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The index is a process-wide singleton; each test starts from a fresh one.
        ReflectionHelpers.setStaticField(ArticleIndex.class, "instance", null);
        // ArticleDatabase holds a separate static instance, so it is reset together with
        // ArticleIndex for each test to start from an empty index.
        ReflectionHelpers.setStaticField(ArticleIndex.ArticleDatabase.class, "instance", null);
        app = new MainListFixture();
        web = new WebPages();
        context = app.context;
        // Storage is reported as mounted, so the external location is usable; the storage test
        // checks that its summary starts as external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The active network is given Wi-Fi transport capabilities, so the download job runs as if
        // on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        // Both servers stop after every test, whether it passed or failed.
        web.stop();
        app.stop();
    }

    @Test
    public void theSyncAfterTheListOpensDownloadsEveryFolder() throws Exception {
        // number_autodownload "1" caps folder "1" at one page, and webview_download false makes
        // the job also save the full page (1.html) next to the text.
        prefs().edit().putBoolean("auto_download", true).putString("number_autodownload", "1")
                .putBoolean("webview_download", false).commit();
        // Stylesheet, images and script that the River town page references, so the job has
        // resources to fetch and rename.
        web.put("/site.css", "body { color: #333333; background: url(bg.png); }");
        for (String image : new String[]{"/bg.png", "/a.png", "/b.png"}) web.put(image, "image");
        web.put("/site.js", "var loaded = true;");
        // Added before "River town"; with the cap of one, only the later page in folder "1" is
        // downloaded, and this one gets no directory at all.
        String overCap = app.page("1", "Second", web.article("/second", "Second", LONG), "1:00", "");
        String first = app.page("1", "River town", web.put("/river", "<html><head><title>River town</title>"
                + "<link rel=\"stylesheet\" href=\"/site.css\"><script src=\"/site.js\"></script></head>"
                + "<body><img src=\"/a.png\"><img src=\"/b.png\"><article><p>" + LONG + "</p></article></body></html>"), "1:00", "");
        // Two more folders with one page each show that the cap applies to folder "1" only.
        app.user.folders.put("5", "Travel");
        app.user.folders.put("7", "Notes");
        String travel = app.page("5", "Harbour", web.article("/harbour", "Harbour", LONG), "1:00", "");
        // Only four words of body text, too little for the extraction service, so only the page's
        // own text file (1text.html) is expected.
        String shortPage = app.page("7", "Tiny note", web.article("/tiny", "Tiny note", "Just four words here."), "0:10", "");

        // Launching the list triggers the automatic sync, and pendingJob(true) then finds the job
        // it queued.
        app.launch();
        JobInfo job = pendingJob(true);
        // The automatic sync job is expected under this fixed id.
        assertEquals(12376, job.getId());
        runJob(job);

        // Text through the extraction service, and the full page with its stylesheet and script.
        assertTrue(read(first, "2text.html").contains("River town"));
        // 1.html is the full page; its stylesheet and script links are rewritten to the saved
        // files, named as the page id plus 0.css and 0.js.
        Document page = Jsoup.parse(read(first, "1.html"));
        assertEquals(first + "0.css", page.selectFirst("link").attr("href"));
        assertEquals(first + "0.js", page.selectFirst("script").attr("src"));
        // The stylesheet's image and the page's images are saved under names of their own.
        assertEquals("body { color: #333333; background: url(IMG" + first + "c1.png); }", read(first, "0.css"));
        assertEquals("IMG" + first + "1.png", page.select("img").get(1).attr("src"));
        // Folder "1" stops at number_autodownload; other folders are saved with their full pages.
        assertFalse(new File(root(), overCap).exists());
        assertTrue(read(travel, "2text.html").contains("Harbour"));
        assertTrue(file(travel, "1.html").exists());
        // Too little text for the service: the page's own text is saved instead.
        assertFalse(file(shortPage, "2text.html").exists());
        assertTrue(read(shortPage, "1text.html").contains("Just four words here."));

        // downloadedurlprefs keeps a JSON text under downloadedurls; every saved page must appear
        // as a "urlid" entry and the capped page must not appear at all.
        String downloaded = context.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE).getString("downloadedurls", "");
        for (String id : new String[]{first, travel, shortPage}) {
            assertTrue(downloaded, downloaded.contains("\"urlid\":\"" + id + "\""));
        }
        assertFalse(downloaded.contains(overCap));
        // downloading_indicator may hold per-page keys; once the job is done none may remain,
        // neither the plain id nor id + "original".
        SharedPreferences indicator = context.getSharedPreferences("downloading_indicator", Context.MODE_PRIVATE);
        assertFalse(indicator.contains(first));
        assertFalse(indicator.contains(first + "original"));
        assertFalse(indicator.contains(shortPage));
    }

    @Test
    public void downloadingChosenPagesWritesTheReaderFileAgain() throws Exception {
        String url = web.put("/story", "<html><head><title>Ferry story</title><meta name=\"author\" content=\"Ann Writer\">"
                + "</head><body><article><p>" + LONG + "</p><p>A second paragraph follows the first one "
                + "and tells how the bridge was mended after the flood.</p></article></body></html>");
        String id = app.page("1", "Ferry story", url, "1:00", "");
        app.page("1", "Other page", web.article("/other", "Other page", LONG), "1:00", "");
        // A stale reader file already exists, so the test shows that a chosen-page download
        // overwrites it rather than skipping it.
        FileUtils.writeStringToFile(file(id, "2text.html"), "an older copy", StandardCharsets.UTF_8);

        UrlDisplayActivity list = app.launch();
        // The download action on one row queues a non-sync job whose urls extra is JSON carrying
        // the chosen urlId.
        MainListFixture.act(list, R.id.ic_action_download, "Ferry story");
        JobInfo job = pendingJob(false);
        assertTrue(job.getExtras().getString("urls").contains("\"urlId\":\"" + id + "\""));
        runJob(job);

        // 2text.html is the reader-mode file: the title goes in #pstxttitle and the site and
        // author line in .sitedate. It has one .articlepara per paragraph (two here), and a footer
        // link points back to the source URL.
        Document article = Jsoup.parse(read(id, "2text.html"));
        assertEquals("Ferry story", article.getElementById("pstxttitle").text());
        assertEquals("127.0.0.1 | By Ann Writer", article.selectFirst(".sitedate").text());
        assertEquals(2, article.select("#main-content .articlepara").size());
        // get(1) is the second paragraph and its onclick passes 1, so paragraph indices start at
        // 0.
        assertEquals("HTMLOUT.getParagraph(this.innerText, 1);", article.select(".articlepara").get(1).attr("onclick"));
        assertEquals(url, article.getElementById("ps_footer_original_url").attr("href"));
        // Only the chosen page, and no full page while the web view copy is chosen (the default).
        assertFalse(new File(root(), app.user.pages.get(1).get("urlId").getAsString()).exists());
        // With webview_download left at its default, no full-page 1.html is written.
        assertFalse(file(id, "1.html").exists());
    }

    @Test
    public void theFullTextIndexFollowsSavedAndDeletedArticles() throws Exception {
        // Premium and full_search are both enabled before launch, so the index is active from the
        // start.
        premium.PremiumManager.grantPremium(context);
        prefs().edit().putBoolean("full_search", true).commit();
        String url = web.article("/zoo", "Zoo visit", "The zebra keepers " + LONG);
        String id = app.page("1", "Zoo visit", url, "1:00", "");
        app.page("1", "Other page", web.article("/other", "Other page", LONG), "1:00", "");
        // A copy an earlier download left: the index is built from it when it is first opened.
        FileUtils.writeStringToFile(file(id, "2text.html"), "<html><body><p>The zebra keepers " + LONG
                + "</p></body></html>", StandardCharsets.UTF_8);

        UrlDisplayActivity list = app.launch();
        // Gives the index time to be built from the existing file; "zebr" then matches as the
        // start of "zebra".
        AppFlow.settle(500);
        assertEquals(Collections.singletonList("Zoo visit"), MainListFixture.search(list, "zebr"));

        // The page changed; downloading it again replaces its text in the index.
        web.article("/zoo", "Zoo visit", "The yak herders " + LONG);
        // The server now serves the yak text, so downloading again replaces the zebra text and the
        // old word stops matching.
        MainListFixture.act(list, R.id.ic_action_download, "Zoo visit");
        runJob(pendingJob(false));
        assertEquals(Collections.emptyList(), MainListFixture.search(list, "zebr"));
        assertEquals(Collections.singletonList("Zoo visit"), MainListFixture.search(list, "yak"));
        // fullTextSearch.search returns page ids rather than titles.
        assertEquals(Collections.singletonList(id), list.fullTextSearch.search("yak"));

        // Closes the open search so the row is chosen from the full list.
        list.findViewById(R.id.removeBtnSearch).performClick();
        AppFlow.settle(200);
        MainListFixture.act(list, R.id.ic_action_delete, "Zoo visit");
        AppFlow.settle(1000);
        // After the delete the index search gives null, not an empty list, and the page's
        // directory is gone.
        assertNull(list.fullTextSearch.search("yak"));
        assertFalse(new File(root(), id).exists());
    }

    @Test
    public void changingTheStorageLocationMovesTheCopies() throws Exception {
        // Only auto_download is switched on; the cap and the full-page setting keep their
        // defaults.
        prefs().edit().putBoolean("auto_download", true).commit();
        String id = app.page("1", "River town", web.article("/river", "River town", LONG), "1:00", "");
        app.launch();
        runJob(pendingJob(true));
        File external = file(id, "2text.html");
        assertTrue(external.exists());
        // Pending jobs are cleared, so the later pendingJob(true) can only find a job queued after
        // the storage change.
        cancelJobs();

        // The settings screen hosts a PreferenceFragment in android.R.id.content, where
        // storage_location is found.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fragment fragment = settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference storage = ((PreferenceFragment) fragment).findPreference("storage_location");
        assertEquals(settings.getString(R.string.external_storage), storage.getSummary().toString());
        // onPreferenceChange with "0" must return true; the stored value and the summary are only
        // checked after MainListFixture.positive().
        assertTrue(storage.getOnPreferenceChangeListener().onPreferenceChange(storage, "0"));
        MainListFixture.positive();

        // Once the change is confirmed, the stored location is "0" and the summary reads internal
        // storage.
        assertEquals("0", prefs().getString("storage_location", ""));
        assertEquals(settings.getString(R.string.internal_storage), storage.getSummary().toString());
        // The external copy is gone, and a fresh sync writes into the app's files dir under
        // CyraTix/id/.
        assertFalse(external.exists());
        runJob(pendingJob(true));
        File internal = new File(context.getFilesDir(), "CyraTix/" + id + "/" + id + "2text.html");
        assertTrue(internal.exists());
        // findArticleFile resolves to the internal copy, so lookups follow the new location.
        assertEquals(internal, StorageFiles.findArticleFile(id, context));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Uses whichever location is set at call time, so file() follows a location change in the
     * middle of a test.
     */
    private File root() {
        return StorageFiles.getStorageRoot(StorageFiles.getStorageLocation(context), context);
    }

    /**
     * For example, id 42 and suffix 2text.html give root/42/422text.html.
     */
    private File file(String id, String suffix) {
        return new File(root(), id + "/" + id + suffix);
    }

    /**
     * Throws when the file is absent, which fails the test.
     */
    private String read(String id, String suffix) throws Exception {
        return FileUtils.readFileToString(file(id, suffix), StandardCharsets.UTF_8);
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The pending download job with the given "sync" flag. */
    private JobInfo pendingJob(boolean sync) {
        AppFlow.idle();
        // Returns the first pending job whose sync extra matches, after checking that it targets
        // DownloadJobService; if none matches, the error lists the pending jobs.
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            if (job.getExtras().getBoolean("sync") == sync) {
                assertEquals(DownloadJobService.class.getName(), job.getService().getClassName());
                return job;
            }
        }
        throw new AssertionError("no download job with sync=" + sync + " in " + scheduler().getAllPendingJobs());
    }

    private void cancelJobs() {
        scheduler().cancelAll();
    }

    /** Starts the job's service as the system does and waits until it reports the job finished. */
    private void runJob(JobInfo job) {
        // The service is built by Robolectric and onStartJob is called directly with parameters
        // carrying the job's id and extras; the other arguments are left null or false.
        DownloadJobService service = Robolectric.setupService(DownloadJobService.class);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // onStartJob must return true, meaning the work goes on in the background and the service
        // reports the end itself.
        assertTrue(service.onStartJob(params));
        // Polls in 50 ms steps for at most 30 seconds; the assertion after the loop fails the test
        // if the job never finished.
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            AppFlow.settle(50);
        }
        assertTrue("job finished", shadowOf(service).getIsJobFinished());
        // The job is cancelled after running, so a later pendingJob call cannot return it again.
        scheduler().cancel(job.getId());
    }
}
