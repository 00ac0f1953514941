/*
 * Robolectric tests for the stats screen, reached from the main list's Stats tab. setUp signs in
 * and seeds a one-page cached list. history() posts 40 read records to servers.api, and the tests
 * check the cards the screen builds from them. Card positions are fixed: 0 overview, 1 added vs
 * read, 2 reading time, 3 category pie, 4 reads by hour, 5 sites table, 6 word cloud, 7 upgrade
 * (unpaid users only). card() scrolls the RecyclerView until a position is bound, and settleUntil
 * gives async loads time to finish. Other tests cover the list's prefetch used when the server is
 * gone, the premium overlay, the rule for too few records, and sharing a card.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.cyratix.premium.PremiumActivity;
import com.cyratix.stats.StatsActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import premium.PremiumManager;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/** The stats screen: its cards from the server's read records, the list's prefetch, sharing a card. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

    /**
     * Robolectric's application context, used for preferences and the external cache.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, or earlier in the prefetch test to cut the screen
     * off from the server.
     */
    private final StandInServers servers = new StandInServers();

    // 32 added pages over 13 sites and 9 categories, then 8 of them read at several hours.
    private static final String[] SITES = {"a.example", "a.example", "a.example", "a.example", "a.example",
            "b.example", "b.example", "b.example", "b.example", "c.example", "c.example", "c.example",
            "d.example", "d.example", "d.example", "e.example", "e.example", "f.example", "f.example",
            "g.example", "g.example", "h.example", "h.example", "i.example", "i.example", "j.example",
            "j.example", "k.example", "k.example", "l.example", "l.example", "m.example"};
    /**
     * Counts: Education 7, Technology 6, Sports 5, Society 4, Shopping 3, Science 3, Recreation 2,
     * News 1, Arts 1. The top seven end at Recreation's 2, and News plus Arts make Others 2.
     */
    private static final String[] CATEGORIES = {"Education", "Education", "Education", "Education",
            "Education", "Education", "Education", "Technology", "Technology", "Technology", "Technology",
            "Technology", "Technology", "Sports", "Sports", "Sports", "Sports", "Sports", "Society", "Society",
            "Society", "Society", "Shopping", "Shopping", "Shopping", "Science", "Science", "Science",
            "Recreation & Activities", "Recreation & Activities", "News", "Arts"};
    /**
     * Read times of pages 1 to 8 in minutes:seconds. Their buckets give 2, 1, 1, 1, 1, 2, and
     * their sum of about 266.7 minutes is 4 whole hours on the overview.
     */
    private static final String[] READ_TIMES = {"3:00", "4:10", "7:30", "12:00", "25:00", "45:00", "75:00", "95:00"};
    /**
     * The hours of those eight reads: 8 twice, 13 three times, then 21, 22 and 23, which makes
     * five distinct hours.
     */
    private static final int[] READ_HOURS = {8, 8, 13, 13, 13, 21, 22, 23};

    @Before
    public void setUp() throws Exception {
        // Must run before signIn, which talks to servers.api.
        servers.start();
        Session.signIn(context, servers.api);
        // A one-page cached list so the main list has content; the stats records come only from
        // the server.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson",
                "{\"userId\":\"1\",\"folders\":{\"1\":\"Read Later\"},\"userurls\":{\"1\":[{\"urlId\":\"101\","
                        + "\"url\":\"https://news.example.com/a\",\"urlTitle\":\"Cached page\",\"dateTime\":\"\","
                        + "\"pimage\":\"0\",\"author\":\"\",\"readTime\":\"3:00\",\"category\":\"News\",\"read\":0}]},"
                        + "\"highlights\":[{}],\"notes\":{}}").commit();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** A date in this month (day 1) or the month before (day 15) at the given hour. */
    private static Date date(int monthsAgo, int hour) {
        // Calendar.add rolls the year when needed, so one month back from January is December of
        // the year before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DAY_OF_MONTH, monthsAgo == 0 ? 1 : 15);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        return c.getTime();
    }

    /** The reading history: the first ten pages added last month, the rest this month. */
    private void history() {
        // Records 1 to 32 as added with status 0 or 1. Indexes 0 to 9 fall on last month (10) and
        // the rest on this month (22).
        for (int i = 0; i < SITES.length; i++) {
            servers.api.addRecord(Session.EMAIL, String.valueOf(i + 1), i % 2, "", CATEGORIES[i], SITES[i],
                    date(i < 10 ? 1 : 0, 10));
        }
        // Records 1 to 8 again with status 2, at 10 plus 8 (40) records in total. So 8 are read
        // and 32 minus 8 are unread (24).
        for (int i = 0; i < READ_TIMES.length; i++) {
            servers.api.addRecord(Session.EMAIL, String.valueOf(i + 1), 2, READ_TIMES[i], CATEGORIES[i], SITES[i],
                    date(0, READ_HOURS[i]));
        }
    }

    private static void settleUntil(BooleanSupplier done) {
        // At most 150 steps of 40 ms. When time runs out it returns quietly, so the caller's own
        // assertion reports the failure.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            AppFlow.settle(40);
        }
    }

    /** The main list, opened by the launcher, then its "Stats" tab. */
    private StatsActivity openStats() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        return openStatsFrom(list, "8");
    }

    private static StatsActivity openStatsFrom(UrlDisplayActivity list, String read) {
        list.findViewById(R.id.stats_nav).performClick();
        // Runs 250 ms of main-looper work posted by the tab click before the started activity is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        StatsActivity stats = AppFlow.next(list, StatsActivity.class);
        // Waits until the overview shows the expected read count, which means the stats response
        // has been applied.
        settleUntil(() -> read.equals(overview(stats).getText().toString()));
        return stats;
    }

    /** The card at a position, scrolled into view as a user would. */
    private static View card(StatsActivity stats, int position) {
        // Callers assume the card exists and dereference the result, so a position that is never
        // bound ends in a NullPointerException.
        RecyclerView cards = stats.findViewById(R.id.statsRecyclerView);
        RecyclerView.ViewHolder holder = null;
        // a refresh of the cards (notifyDataSetChanged) holds them back until the next layout
        for (int i = 0; i < 20 && holder == null; i++) {
            cards.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Null until a layout pass has bound the position; the loop allows up to 20 steps of
            // 50 ms.
            holder = cards.findViewHolderForAdapterPosition(position);
        }
        return holder == null ? null : holder.itemView;
    }

    private static TextView overview(StatsActivity stats) {
        View card = card(stats, 0);
        return card.findViewById(R.id.stats_read_count);
    }

    private static float bar(BarData data, int set, int entry) {
        // The y value of one entry in one data set; the x value is not checked here.
        return data.getDataSets().get(set).getEntryForIndex(entry).getY();
    }

    @Test
    @Config(qualifiers = "de")
    public void theStatsScreenBuildsItsCardsFromTheServerRecords() {
        history();
        StatsActivity stats = openStats();

        View overview = card(stats, 0);
        assertEquals("8", ((TextView) overview.findViewById(R.id.stats_read_count)).getText().toString());
        assertEquals("4", ((TextView) overview.findViewById(R.id.stats_readhours_count)).getText().toString());
        assertEquals("24", ((TextView) overview.findViewById(R.id.stats_unread_count)).getText().toString());

        // added vs read: the last group is this month, the one before it last month
        BarData addRead = ((BarChart) card(stats, 1).findViewById(R.id.chart)).getData();
        // Group 5 is this month, with 22 added (records 11 to 32) and 8 read; group 4 is last
        // month, with 10 added.
        assertEquals(22f, bar(addRead, 0, 5), 0f);
        assertEquals(8f, bar(addRead, 1, 5), 0f);
        assertEquals(10f, bar(addRead, 0, 4), 0f);

        // reading time: 0-5, 5-10, 10-20, 20-40, 40-60, 1hr+; blurred behind the premium button
        View readingTime = card(stats, 2);
        BarData times = ((BarChart) readingTime.findViewById(R.id.chart)).getData();
        float[] expected = {2, 1, 1, 1, 1, 2};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], bar(times, 0, i), 0f);
        }
        // For unpaid users the chart still holds its data but is hidden, with the premium button
        // on top and the share button hidden.
        assertEquals(View.INVISIBLE, readingTime.findViewById(R.id.chart).getVisibility());
        assertEquals(View.VISIBLE, readingTime.findViewById(R.id.premium_button).getVisibility());
        assertEquals(View.INVISIBLE, readingTime.findViewById(R.id.button).getVisibility());

        assertNotNull(((PieChart) card(stats, 3).findViewById(R.id.chart)).getData());
        BarData hours = ((BarChart) card(stats, 4).findViewById(R.id.chart)).getData();
        // reads by hour: 8, 13, 21, 22 and 23 o'clock
        assertEquals(5, hours.getDataSets().get(0).getEntryCount());
        float atOne = 0;
        for (int i = 0; i < 5; i++) {
            if (hours.getDataSets().get(0).getEntryForIndex(i).getX() == 13f) {
                atOne = bar(hours, 0, i);
            }
        }
        assertEquals(3f, atOne, 0f);

        TableLayout sites = card(stats, 5).findViewById(R.id.sites_table);
        // a.example leads with 5 pages.
        assertEquals("a.example", ((TextView) sites.getChildAt(0).findViewById(R.id.sites_domain)).getText().toString());

        View wordCloud = card(stats, 6);
        // The word-cloud image loads asynchronously, so the test waits until its drawable is set.
        settleUntil(() -> ((ImageView) wordCloud.findViewById(R.id.wordcloud_image)).getDrawable() != null);
        assertNotNull(((ImageView) wordCloud.findViewById(R.id.wordcloud_image)).getDrawable());
        // asked once by the list's prefetch and once by the screen
        assertEquals(2, servers.received.stream().filter("POST /api/oauth/stats"::equals).count());

        // the upgrade card, for this unpaid user, opens the premium screen
        card(stats, 7).findViewById(R.id.upgrade_button).performClick();
        // getNextStartedActivity returns the intent fired by the upgrade button's click.
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePieTakesTheSevenLargestCategoriesAndTheTableRanksSitesWithOthersLast() {
        history();
        StatsActivity stats = openStats();

        // 7 of Education down to 2 of Recreation, then News and Arts (1 each) as Others
        PieData pie = ((PieChart) card(stats, 3).findViewById(R.id.chart)).getData();
        // Seven category slices plus one Others slice.
        assertEquals(8, pie.getDataSet().getEntryCount());
        float others = -1, smallest = Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            PieEntry slice = pie.getDataSet().getEntryForIndex(i);
            if ("Others".equals(slice.getLabel())) {
                others = slice.getValue();
            } else {
                smallest = Math.min(smallest, slice.getValue());
            }
        }
        // Others (News 1 plus Arts 1) and the smallest named slice (Recreation) both come to 2.
        assertEquals(2f, others, 0f);
        assertEquals(2f, smallest, 0f);

        // the ten busiest sites by count, then the three others (5 pages) in one row
        TableLayout sites = card(stats, 5).findViewById(R.id.sites_table);
        // Ten site rows plus one Others row; the rows are checked to be in non-increasing count
        // order.
        assertEquals(11, sites.getChildCount());
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < 10; i++) {
            // The count text reads as count then percentage, such as "5 (16%)", so the first word
            // is the number.
            int count = Integer.parseInt(((TextView) sites.getChildAt(i).findViewById(R.id.sites_count))
                    .getText().toString().split(" ")[0]);
            assertTrue(count <= previous);
            previous = count;
        }
        // 5 of 32 is 15.6%, shown rounded as 16% for both a.example and Others.
        assertEquals("a.example 5 (16%)", row(sites, 0));
        assertEquals("Others 5 (16%)", row(sites, 10));
    }

    private static String row(TableLayout table, int i) {
        // Joins domain and count text with a space, giving the format used in the assertions
        // above.
        return ((TextView) table.getChildAt(i).findViewById(R.id.sites_domain)).getText() + " "
                + ((TextView) table.getChildAt(i).findViewById(R.id.sites_count)).getText();
    }

    @Test
    public void theListPrefetchesTheStatsWhichTheScreenShowsWithoutTheServer() {
        history();
        // an older copy is fetched again
        context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit().putString("readstatsjson", "{\"records\":[]}").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
        settleUntil(() -> context.getSharedPreferences("authe", Context.MODE_PRIVATE).getString("readstatsjson", "").length() > 20);

        String cached = context.getSharedPreferences("authe", Context.MODE_PRIVATE).getString("readstatsjson", "");
        // All 40 records from history() are cached.
        assertEquals(40, JsonParser.parseString(cached).getAsJsonObject().getAsJsonArray("records").size());

        // With the servers stopped, the screen's own request fails, so the cards can only come
        // from the prefetched cache.
        servers.stop();
        StatsActivity stats = openStatsFrom(list, "8");
        assertEquals("24", ((TextView) card(stats, 0).findViewById(R.id.stats_unread_count)).getText().toString());
        assertNotNull(((BarChart) card(stats, 1).findViewById(R.id.chart)).getData());
        // the failed request takes the spinner away
        View spinner = stats.findViewById(R.id.clippedProgressBar);
        // The spinner is removed once the failed request returns.
        settleUntil(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aPurchaseTakesTheOverlayOffTheChartsOnReturn() {
        history();
        StatsActivity stats = openStats();
        View readingTime = card(stats, 2);
        assertEquals(View.VISIBLE, readingTime.findViewById(R.id.premium_button).getVisibility());

        PremiumManager.grantPremium(context);
        // grantPremium alone is not checked here; justpurchased is set with it before the pause
        // and resume that should rebuild the cards.
        context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit().putBoolean("justpurchased", true).commit();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(stats);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(stats);

        // Seven cards, because the upgrade card at 7 is dropped after the purchase.
        assertEquals(7, ((RecyclerView) stats.findViewById(R.id.statsRecyclerView)).getAdapter().getItemCount());
        View card = card(stats, 2);
        assertEquals(View.VISIBLE, card.findViewById(R.id.chart).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.premium_button).getVisibility());
        // premium_graph holds one child once the overlay is removed.
        assertEquals(1, ((android.view.ViewGroup) card.findViewById(R.id.premium_graph)).getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void fewerThanTwentyRecordsShowNoCharts() {
        for (int i = 0; i < 5; i++) {
            // Five records (3 added, 2 read), well below twenty, so the read count shows "2" and
            // no charts are built.
            servers.api.addRecord(Session.EMAIL, String.valueOf(i + 1), i < 3 ? 0 : 2, "9:00", "News", "a.example", date(0, 10));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StatsActivity stats = openStatsFrom(AppFlow.next(home, UrlDisplayActivity.class), "2");

        for (int position = 1; position <= 4; position++) {
            View card = card(stats, position);
            // Cards 1 to 4 get no chart data and a hidden share button.
            assertNull(((Chart<?>) card.findViewById(R.id.chart)).getData());
            assertEquals(View.INVISIBLE, card.findViewById(R.id.button).getVisibility());
        }
    }

    @Test
    public void sharingACardWritesAPngWithTheWatermarkAndRestoresTheCard() {
        // External storage is set to mounted here because this test writes the PNG to the external
        // cache.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PremiumManager.grantPremium(context);
        // Premium on both sides, so there is no upgrade card and the reading-time chart is visible
        // and can be shared.
        servers.api.setPremium(Session.EMAIL, true);
        history();
        StatsActivity stats = openStats();

        // no upgrade card, and the premium charts are shown and shared
        assertEquals(7, ((RecyclerView) stats.findViewById(R.id.statsRecyclerView)).getAdapter().getItemCount());
        View card = card(stats, 2);
        assertEquals(View.VISIBLE, card.findViewById(R.id.chart).getVisibility());
        card.findViewById(R.id.button).performClick();

        // While the share runs, the card shows the watermark and hides its share button.
        assertEquals(View.VISIBLE, card.findViewById(R.id.watermark).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.button).getVisibility());
        // The PNG has a fixed name in the external cache and must not be empty.
        File png = new File(stats.getExternalCacheDir(), "cyratix-stats-readingtime.png");
        assertTrue(png.length() > 0);
        Intent chooser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The chooser wraps a SEND intent for image/png whose stream is that file's Uri.
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The chooser's result restores the card: the watermark is gone and the share button is
        // back.
        shadowOf(stats).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.GONE, card.findViewById(R.id.watermark).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.button).getVisibility());
    }
}
