/*
 * Shows the user's reading statistics as a scrolling grid of cards, one column on phones and two
 * where the isTablet resource is true. onCreate picks the theme, replays any cached stats JSON
 * through StatsLoadTask and then requests fresh stats from the content API. Each JSON string is
 * parsed off the main thread into a ReadRecordList, and StatsBuilder turns it into the summary
 * map, chart data and website list held in fields, after which the adapter rebinds. StatsAdapter
 * maps each position to a StatsTab card, fills it from those fields and blurs premium-only charts
 * for non-premium users. A share button renders its card to a PNG for a share chooser, and
 * onActivityResult restores the card afterwards.
 */
package com.cyratix.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import api.ApiClientFactory;
import api.SessionManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.cyratix.ArticleUtils;
import com.cyratix.CyraTixApplication;
import com.cyratix.R;
import com.cyratix.premium.PremiumActivity;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Picasso;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;

import decoration.SpacingItemDecoration;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import app.storage.ActionBarTitleHelper;
import app.storage.FontCache;
import app.storage.ThemeColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import d5.ReadRecordList;

import com.jakewharton.picasso.OkHttp3Downloader;

import premium.PremiumManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import e5.SiteStat;

import statscards.AddReadViewHolder;
import statscards.CategoryViewHolder;
import statscards.DayReadTimeViewHolder;
import statscards.OverviewViewHolder;
import statscards.ReadingTimeViewHolder;
import statscards.StatsCardViewHolder;
import statscards.UpgradeViewHolder;
import statscards.WebsitesViewHolder;
import statscards.WordCloudViewHolder;

import app.stats.StatsBuilder;
import app.stats.StatsCombinedData;
import app.stats.StatsTab;

import app.ui.BottomNavActivity;

import org.apache.commons.lang3.StringUtils;

public class StatsActivity extends BottomNavActivity {

    /**
     * Parses one stats JSON string and rebuilds every derived field in the background, then
     * notifies the adapter on the UI thread so each card rebinds with the new data. It runs once
     * for the cached JSON and again for each network response, so the later run replaces the
     * earlier one's values.
     */
    private class StatsLoadTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... args) {
            // Only the first argument is read; each execute call passes exactly one JSON string.
            String json = args[0];
            // The parsed list is also kept in the stats field, not only passed on to applyStats.
            stats = new com.google.gson.Gson().fromJson(json, ReadRecordList.class);
            // applyStats writes the chart and summary fields from this background thread, so the
            // cards only see the new values once onPostExecute triggers a rebind.
            applyStats(stats);
            return null;
        }

        @Override
        protected void onPostExecute(Long value) {
            super.onPostExecute(value);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the fixed list of stats cards; it holds no data of its own and reads the
     * activity's fields each time a card binds.
     */
    public class StatsAdapter extends RecyclerView.Adapter<StatsCardViewHolder> {
        private Context context;

        public StatsAdapter(Context context) {
            this.context = context;
        }

        /**
         * Toggles the blur overlay on a premium-gated chart card, using the premium button's
         * visibility as the marker for whether the overlay is currently applied. VISIBLE means
         * blurred, and anything else means the chart is shown plainly.
         */
        private void bindPremiumOverlay(final Context context, final View premiumGraphHolder) {
            final View premiumButton = premiumGraphHolder.findViewById(R.id.premium_button);
            // After a purchase the overlay applied before is taken off again.
            if (PremiumManager.isPremium(context) && premiumButton != null && premiumButton.getVisibility() == View.VISIBLE) {
                // Removing the blur layer, showing the chart and hiding the button together return
                // the card to its unlocked state.
                jp.wasabeef.blurry.Blurry.delete((ViewGroup) premiumGraphHolder.findViewById(R.id.premium_graph));
                premiumGraphHolder.findViewById(R.id.chart).setVisibility(View.VISIBLE);
                premiumButton.setVisibility(View.GONE);
            }
            // No blur is added for premium users, for layouts without a premium button, or when
            // the overlay is already on; the last check stops a rebind from stacking a second blur
            // layer.
            if (PremiumManager.isPremium(context) || premiumButton == null || premiumButton.getVisibility() == View.VISIBLE) {
                return;
            }

            final ViewGroup graphContainer = (ViewGroup) premiumGraphHolder.findViewById(R.id.premium_graph);
            // The blur is posted to the container's message queue rather than applied during
            // binding.
            graphContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Blurry draws a blurred copy of the container's current content over it, with
                    // radius 10 and sampling 2 (downscaled by half). The chart underneath is then
                    // made invisible while it keeps its layout space.
                    jp.wasabeef.blurry.Blurry.with(context)
                            .radius(10)
                            .sampling(2)
                            .onto(graphContainer);
                    premiumGraphHolder.findViewById(R.id.chart).setVisibility(View.INVISIBLE);
                    premiumButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Position 7 is the upgrade card in getItemViewType, so lowering the count from 8 to 7
         * removes exactly that card and no other.
         */
        @Override
        public int getItemCount() {
            // Premium users don't get the upgrade card
            return PremiumManager.isPremium(StatsActivity.this) ? 7 : 8;
        }

        /**
         * Maps a position to its card type through StatsTab. Positions 0 to 7 run from overview to
         * the upgrade card, and any other position yields 0.
         */
        @Override
        public int getItemViewType(int position) {
            StatsTab tab;
            if (position == 0)
                tab = StatsTab.OVERVIEW;
            else if (position == 1)
                tab = StatsTab.ADD_READ;
            else if (position == 2)
                tab = StatsTab.READING_TIME;
            else if (position == 3)
                tab = StatsTab.CATEGORY;
            else if (position == 4)
                tab = StatsTab.DAY_READ_TIME;
            else if (position == 5)
                tab = StatsTab.WEBSITES;
            else if (position == 6)
                tab = StatsTab.WORD_CLOUD;
            else if (position == 7)
                tab = StatsTab.UPGRADE_CARD;
            else
                return 0;

            return tab.getValue();
        }

        /**
         * Binds one card by comparing the position with each tab's value. The cast to the holder
         * type is only correct while each tab's value equals the position getItemViewType gives
         * it, because the holder was built from the view type.
         */
        @Override
        public void onBindViewHolder(StatsCardViewHolder holder, int position) {
            Context context = StatsActivity.this;

            if (position == StatsTab.OVERVIEW.getValue()) {
                OverviewViewHolder overviewHolder = (OverviewViewHolder) holder;

                // The map is filled by StatsBuilder.getReadStatsSummary from the keys read,
                // readhours and unread; before stats arrive it is the empty map from the field
                // initialiser, so the texts are set to whatever get returns.
                if (statsValues != null) {
                    String read = statsValues.get("read");
                    String readhours = statsValues.get("readhours");
                    String unread = statsValues.get("unread");

                    overviewHolder.getReadText().setText(read);
                    overviewHolder.getReadHoursText().setText(readhours);
                    overviewHolder.getUnreadText().setText(unread);
                }
            } else if (position == StatsTab.ADD_READ.getValue()) {

                AddReadViewHolder addReadViewHolder = (AddReadViewHolder) holder;

                final BarChart chart = addReadViewHolder.getChart();
                // Every chart first gets the "no data" text and colour, so a card bound before
                // stats arrive shows a message instead of a blank chart.
                setupEmptyChart(context, chart);

                final ImageButton shareButton = addReadViewHolder.getShareButton();
                final View card = addReadViewHolder.getCard();

                // A null chart object, null data sets or an empty list all count as "no data", and
                // sharing is hidden since there is nothing to capture.
                if (addReadChartData == null || addReadChartData.getDataSets() == null || addReadChartData.getDataSets().size() < 1) {
                    shareButton.setVisibility(View.INVISIBLE);
                } else {
                    BarChart ch = addReadViewHolder.getChart();

                    // With two grouped sets, MPAndroidChart sizes a group as (barWidth + barSpace)
                    // × sets + groupSpace, so (0.45 + 0) × 2 + 0.095 = 0.995 of one x unit. This
                    // matches the groupBars call below.
                    addReadChartData.setBarWidth(0.45f);

                    List<IBarDataSet> dataSets = addReadChartData.getDataSets();

                    // Grouping needs both the added and the read set, so with fewer than two the
                    // bind ends here and the chart is left unstyled.
                    if (dataSets.size() < 2)
                        return;

                    // Data set 0 holds articles added and set 1 articles read; each gets its own
                    // bar colour so the legend tells them apart.
                    BarDataSet addedDataSet = (BarDataSet) dataSets.get(0);
                    addedDataSet.setValueTextSize(11);
                    addedDataSet.setValueTextColor(context.getResources().getColor(R.color.bar_value));
                    addedDataSet.setValueTypeface(FontCache.getTypeface(context, 4));
                    addedDataSet.setColor(context.getResources().getColor(R.color.charts_bar_color_added));

                    BarDataSet readDataSet = (BarDataSet) dataSets.get(1);
                    readDataSet.setValueTextSize(11);
                    readDataSet.setValueTextColor(context.getResources().getColor(R.color.bar_value));
                    readDataSet.setValueTypeface(FontCache.getTypeface(context, 4));
                    readDataSet.setColor(context.getResources().getColor(R.color.charts_bar_color_read));

                    // An empty description string means this chart shows no unit label in its
                    // corner.
                    styleBarChart(context, ch, "");

                    XAxis xAxis = ch.getXAxis();
                    xAxis.setValueFormatter(addReadChartData.getXAxisFormatter());

                    // set data
                    ch.setData(addReadChartData);
                    // groupBars starts the first group at x = -0.5 with group spacing 0.095 and no
                    // gap between bars. It must come after setData because it moves the bars of
                    // the data already on the chart.
                    ch.groupBars(-0.5f, 0.095f, 0f);

                    ch.invalidate();

                    shareButton.setVisibility(View.VISIBLE);

                    // The whole card, not only the chart, is passed on so the shared image
                    // includes the card's title and frame.
                    bindShareButton(card, shareButton);
                }
            } else if (position == StatsTab.READING_TIME.getValue()) {

                ReadingTimeViewHolder readingTimeViewHolder = (ReadingTimeViewHolder) holder;

                final BarChart chart = readingTimeViewHolder.getChart();
                setupEmptyChart(context, chart);

                final ImageButton shareButton = readingTimeViewHolder.getShareButton();
                final View card = readingTimeViewHolder.getCard();

                // Same no-data rule as the add/read card; the premium listener and overlay are
                // only wired when there is data to hide.
                if (readingTimeChartData == null || readingTimeChartData.getDataSets() == null || readingTimeChartData.getDataSets().size() < 1) {
                    shareButton.setVisibility(View.INVISIBLE);
                } else {
                    // Add premium click listener
                    readingTimeViewHolder.getPremiumButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPremium();
                        }
                    });

                    View card2 = readingTimeViewHolder.getCard();
                    BarChart ch = readingTimeViewHolder.getChart();

                    readingTimeChartData.setBarWidth(0.45f);

                    // Only the first data set is styled; this chart draws a single series of
                    // reading time.
                    BarDataSet set = (BarDataSet) readingTimeChartData.getDataSets().get(0);
                    set.setLabel(getResources().getString(R.string.stats_readtime_label));
                    set.setValueTextSize(11);
                    set.setValueTextColor(context.getResources().getColor(R.color.bar_value));
                    set.setValueTypeface(FontCache.getTypeface(context, 4));
                    set.setColor(context.getResources().getColor(R.color.charts_bar_color));
                    // The description doubles as the y-axis unit label, here the minutes string,
                    // placed by styleBarChart at the chart's top right.
                    styleBarChart(context, ch, context.getResources().getString(R.string.stats_card_minutes));

                    XAxis xAxis = ch.getXAxis();
                    xAxis.setValueFormatter(readingTimeChartData.getXAxisFormatter());

                    // set data
                    ch.setData(readingTimeChartData);

                    ch.invalidate();

                    // The overlay is applied after setData and invalidate, so the blur snapshot
                    // taken in the posted runnable shows the drawn chart.
                    bindPremiumOverlay(context, card2);

                    // Set visibility of share button depending on premium status (only show to premium users that can share anyway)
                    if (PremiumManager.isPremium(context)) {
                        shareButton.setVisibility(View.VISIBLE);
                        bindShareButton(card, shareButton);
                    } else
                        shareButton.setVisibility(View.INVISIBLE);
                }
            } else if (position == StatsTab.CATEGORY.getValue()) {

                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

                final PieChart chart = categoryViewHolder.getChart();
                setupEmptyChart(context, chart);

                final ImageButton shareButton = categoryViewHolder.getShareButton();
                final View card = categoryViewHolder.getCard();

                // The pie card checks only for a data set, since PieData holds a single set.
                if (categoryChartData == null || categoryChartData.getDataSet() == null) {
                    shareButton.setVisibility(View.INVISIBLE);
                } else {
                    // Add premium click listener
                    categoryViewHolder.getPremiumButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPremium();
                        }
                    });

                    PieChart ch = categoryViewHolder.getChart();

                    // A description with empty text replaces the chart library's default
                    // description so no corner label is drawn.
                    Description description = new Description();
                    description.setText("");
                    ch.setDescription(description);

                    // Rotates the first slice's start by 45 degrees and leaves a hole in the
                    // middle, making the pie a ring.
                    ch.setRotationAngle(45);
                    ch.setDrawHoleEnabled(true);

                    // The legend is off; the category names are drawn as entry labels on the
                    // slices, in the typeface set next.
                    ch.getLegend().setEnabled(false);

                    ch.setEntryLabelTypeface(FontCache.getTypeface(context, 4));

                    // set data
                    ch.setData(categoryChartData);

                    ch.invalidate();

                    // Here the same card view is passed to the overlay and to the share button,
                    // which the bar cards get through two separate getCard calls.
                    bindPremiumOverlay(context, card);

                    // Set visibility of share button depending on premium status (only show to premium users that can share anyway)
                    if (PremiumManager.isPremium(context)) {
                        shareButton.setVisibility(View.VISIBLE);
                        bindShareButton(card, shareButton);
                    } else
                        shareButton.setVisibility(View.INVISIBLE);
                }
            } else if (position == StatsTab.DAY_READ_TIME.getValue()) {

                DayReadTimeViewHolder dayReadTimeViewHolder = (DayReadTimeViewHolder) holder;

                final BarChart chart = dayReadTimeViewHolder.getChart();
                setupEmptyChart(context, chart);

                final ImageButton shareButton = dayReadTimeViewHolder.getShareButton();
                final View card = dayReadTimeViewHolder.getCard();

                if (dayReadChartData == null || dayReadChartData.getDataSets() == null || dayReadChartData.getDataSets().size() < 1) {
                    shareButton.setVisibility(View.INVISIBLE);
                } else {
                    // Add premium click listener
                    dayReadTimeViewHolder.getPremiumButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPremium();
                        }
                    });

                    View card2 = dayReadTimeViewHolder.getCard();
                    BarChart ch = dayReadTimeViewHolder.getChart();

                    // A bar width of 0.96 of one x unit leaves a gap of about 0.04 between
                    // neighbouring bars, so the day bars nearly touch.
                    dayReadChartData.setBarWidth(0.96f);

                    BarDataSet set = (BarDataSet) dayReadChartData.getDataSets().get(0);
                    set.setValueTextSize(11);
                    set.setValueTextColor(context.getResources().getColor(R.color.bar_value));
                    set.setValueTypeface(FontCache.getTypeface(context, 4));
                    set.setColor(context.getResources().getColor(R.color.charts_bar_color));

                    styleBarChart(context, ch, "");

                    // set data
                    ch.setData(dayReadChartData);

                    ch.invalidate();

                    bindPremiumOverlay(context, card2);

                    // Set visibility of share button depending on premium status (only show to premium users that can share anyway)
                    if (PremiumManager.isPremium(context)) {
                        shareButton.setVisibility(View.VISIBLE);
                        bindShareButton(card, shareButton);
                    } else
                        shareButton.setVisibility(View.INVISIBLE);
                }
            } else if (position == StatsTab.WEBSITES.getValue()) {

                WebsitesViewHolder websitesViewHolder = (WebsitesViewHolder) holder;

                TableLayout websitesLayout = websitesViewHolder.getTable();
                // Holders are reused, so rows from an earlier bind are removed before adding new
                // ones; otherwise the table would grow on each rebind.
                websitesLayout.removeAllViewsInLayout();

                // The light or dark stats style is resolved here because the even-row background
                // colour is read from that style's attribute.
                int theme = getThemeForStats(context);

                // With no site stats, a single row carries the empty message in the domain field
                // and the share button is hidden.
                if (websiteStats == null || websiteStats.isEmpty()) {
                    View row = LayoutInflater.from(context).inflate(R.layout.stats_websites_row, null, false);
                    TextView tv = (TextView) row.findViewById(R.id.sites_domain);
                    tv.setText(R.string.stats_sites_empty);

                    websitesLayout.addView(row);

                    websitesViewHolder.getShareButton().setVisibility(View.INVISIBLE);
                } else {
                    int rowCount = 0;

                    for (SiteStat site : websiteStats) {
                        View row = LayoutInflater.from(context).inflate(R.layout.stats_websites_row, null, false);

                        TextView title = (TextView) row.findViewById(R.id.sites_domain);
                        title.setText(site.getDomain());

                        TextView count = (TextView) row.findViewById(R.id.sites_count);
                        count.setText(Html.fromHtml("<span style=\"color:#A3A8B0\"><b>" + site.getCount() + "</b></span>"
                                + "<span style=\"color:#9da1ad\"> (" + site.getPercentage() + ")</span>"));

                        // Rows alternate by index: rows 0, 2, 4 get the themed background and the
                        // main domain colour, while rows 1, 3, 5 keep the default background and
                        // the alternate colour. Each branch also replaces the count text with its
                        // own colouring.
                        if ((rowCount % 2) == 0) {
                            row.setBackgroundColor(ThemeColors.getThemeColorFromStyle(StatsActivity.this, R.attr.stats_websites_background, theme));
                            title.setTextColor(context.getResources().getColor(R.color.charts_websites_domain_text));
                            count.setText(Html.fromHtml("<span style=\"color:#af79d6\">" + site.getCount() + "</span>"
                                    + "<span style=\"color:#af79d6\"> (" + site.getPercentage() + ")</span>"));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.charts_websites_domain_text_altr));
                            count.setText(Html.fromHtml("<span style=\"color:#878ca2\">" + site.getCount() + "</span>"
                                    + "<span style=\"color:#878ca2\"> (" + site.getPercentage() + ")</span>"));
                        }

                        websitesLayout.addView(row);

                        rowCount++;
                    }

                    // Sharing is only enabled once at least one site row exists.
                    websitesViewHolder.getShareButton().setVisibility(View.VISIBLE);

                    bindShareButton(websitesViewHolder.getCard(), websitesViewHolder.getShareButton());
                }

            } else if (position == StatsTab.WORD_CLOUD.getValue()) {

                final WordCloudViewHolder wordCloudViewHolder = (WordCloudViewHolder) holder;

                ImageView wordcloud = wordCloudViewHolder.getImage();

                // A bitmap already fetched by loadWordCloud is used directly; Picasso is only a
                // fallback when that bitmap has not arrived yet.
                if (wordCloudBitmap != null) {
                    wordcloud.setImageBitmap(wordCloudBitmap);
                    wordCloudViewHolder.getLoadingView().setVisibility(View.INVISIBLE);
                } else if (httpClient != null && wordcloud.getDrawable() == null) {
                    Picasso picasso = new Picasso.Builder(context)
                            .downloader(new OkHttp3Downloader(httpClient))
                            .build();

                    // The image address can be overridden by a system property; otherwise the
                    // built-in default is used.
                    picasso.load(System.getProperty("cyratix.wordcloud.url", "https://www.readinglist.example/api/oauth/stats/word_cloud"))
                            .into(wordcloud, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    wordCloudViewHolder.getLoadingView().setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError() {
                                    // On error the share button is hidden again, although it was
                                    // made visible right after the load started.
                                    wordCloudViewHolder.getLoadingView().setVisibility(View.INVISIBLE);
                                    wordCloudViewHolder.getShareButton().setVisibility(View.INVISIBLE);
                                }
                            });

                    wordCloudViewHolder.getLoadingView().setVisibility(View.INVISIBLE);
                }

                // This line runs for every bind, so the share button starts visible even while the
                // image is still loading or missing.
                wordCloudViewHolder.getShareButton().setVisibility(View.VISIBLE);

                bindShareButton(wordCloudViewHolder.getCard(), wordCloudViewHolder.getShareButton());

            } else if (position == StatsTab.UPGRADE_CARD.getValue()) {

                UpgradeViewHolder upgradeViewHolder = (UpgradeViewHolder) holder;

                // This card is hidden for premium users as a guard, since getItemCount already
                // leaves it out for them.
                if (PremiumManager.isPremium(context)) {
                    upgradeViewHolder.getCard().setVisibility(View.GONE);
                    return;
                }

                View upgradeButton = upgradeViewHolder.getUpgradeButton();
                if (upgradeButton != null) {
                    upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPremium();
                        }
                    });
                }
            }
        }

        @Override
        public StatsCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns null for an unknown view type, so the view types handed in must come from
            // getItemViewType's mapping.
            return createCardViewHolder(parent, viewType);
        }

    }

    /**
     * The card currently being shared. shareView sets it, and onActivityResult uses it to hide the
     * watermark and show the button again.
     */
    View shareTarget = null;
    /**
     * Set in onCreate from the night-mode setting; only decides whether the action bar gets
     * elevation.
     */
    boolean darkTheme = false;
    RecyclerView recyclerView = null;
    FrameLayout progressBar;
    StaggeredGridLayoutManager layoutManager;
    StatsAdapter adapter;
    OkHttpClient httpClient;
    Bitmap wordCloudBitmap;
    ReadRecordList stats = null;
    /**
     * Starts as an empty map so the overview card can bind before any stats have loaded.
     */
    Map<String,String> statsValues = new HashMap<>();
    /**
     * Chart and list data built by applyStats; each stays null until the first stats load
     * finishes, and the adapter treats null as "no data".
     */
    StatsCombinedData addReadChartData;
    StatsCombinedData readingTimeChartData;
    PieData categoryChartData;
    StatsCombinedData dayReadChartData;
    List<SiteStat> websiteStats;

    /**
     * Rebuilds every derived field from one stats list; a null list leaves all fields as they
     * were. It is called from StatsLoadTask's background thread.
     */
    private void applyStats(ReadRecordList stats) {
        if (stats != null) {
            statsValues = StatsBuilder.getReadStatsSummary(stats);
            addReadChartData = StatsBuilder.createAddReadChart(stats, this);
            readingTimeChartData = StatsBuilder.createReadingTimeChart(stats);
            categoryChartData = StatsBuilder.createCategoryChart(stats, this);
            dayReadChartData = StatsBuilder.createDayReadTimeChart(stats, this);
            websiteStats = StatsBuilder.buildWebsiteStats(this, stats);
        }
    }

    private void trackScreen(String screen) {
        ((CyraTixApplication) getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
    }

    /**
     * Sets the message and colour MPAndroidChart draws when a chart has no data.
     */
    private void setupEmptyChart(final Context context, final Chart chart) {
        chart.setNoDataText(context.getResources().getString(R.string.stats_nodata));
        chart.setNoDataTextColor(context.getResources().getColor(R.color.charts_empty_message));
    }

    /**
     * The card is captured and shared only on click, so it is drawn with whatever data it shows at
     * that moment.
     */
    private void bindShareButton(final View card, ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card's tag names the PNG file, and untagged cards all share one default
                // name, so each share overwrites that file in the cache.
                String cardId = card.getTag() == null ? "readinglist-share" : card.getTag().toString();
                shareView(card, cardId);
            }
        });
    }

    /**
     * Shared bar-chart styling. The x-axis labels sit at the bottom with no grid, the left axis is
     * fully hidden, and the right axis shows the values and horizontal grid lines. The axisLabel
     * text becomes the chart description, used as a unit label.
     */
    private void styleBarChart(Context context, BarChart chart, String axisLabel) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setYOffset(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(context.getResources().getColor(R.color.xaxis_value));

        AxisBase leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setGridColor(context.getResources().getColor(R.color.yaxis_line));
        rightAxis.setTextColor(context.getResources().getColor(R.color.axis_value));

        // The extra bottom offset of 10 leaves room for the x-axis labels under the bars.
        chart.setExtraBottomOffset(10f);

        chart.getLegend().setTextColor(context.getResources().getColor(R.color.chart_legend_text));

        Description description = new Description();
        description.setText(axisLabel);
        // The negative y offset and right alignment move the description from its default
        // bottom-right spot up to the top-right corner, above the right axis values.
        description.setYOffset(-26f);
        description.setXOffset(3f);
        description.setTextSize(10f);
        description.setTextColor(context.getResources().getColor(R.color.chart_legend_text));
        description.setTextAlign(Paint.Align.RIGHT);
        chart.setDescription(description);

        chart.setBorderColor(context.getResources().getColor(R.color.charts_bar_border_color));
    }

    /**
     * Requests fresh stats with the session's Authorization header and shows the progress overlay
     * until the call completes. The callback saves the JSON to the cache and hands it to
     * StatsLoadTask.
     */
    private void loadStats(String cachedJson) {
        Call<ResponseBody> call = ApiClientFactory.createContentApi(StatsActivity.this)
                .getStats(SessionManager.getAuthorizationHeader(this));

        progressBar.setVisibility(View.VISIBLE);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    try {
                        String json = responseBody.string();

                        // The raw JSON is cached before parsing, so the next onCreate can show
                        // these stats at once while a new request runs.
                        StatsBuilder.saveCachedStatsJson(StatsActivity.this,json);

                        // Parsing runs in a new task because the JSON may be large and applyStats
                        // builds all chart data.
                        StatsLoadTask task = new StatsLoadTask();
                        task.execute(json);
                    } catch (IOException e) {
                        e.toString();
                    }
                }

                // The overlay is hidden whether the body was null, the read failed or parsing
                // started; parsing continues after it disappears.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable t) {
                // On a network failure any stats from the cache stay on screen.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of the same size. The view must already be laid
     * out, because createBitmap rejects a width or height of zero.
     */
    public static Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        // The background is drawn first, with white standing in when there is none, so a
        // transparent card does not give a transparent PNG.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Inflates the card layout for a view type and wraps it in the matching holder. It inflates
     * with a null parent, so the root's layout params from XML are not applied, and an unknown
     * type returns null.
     */
    private StatsCardViewHolder createCardViewHolder(final ViewGroup viewGroup, int viewType) {
        View itemView;
        StatsCardViewHolder holder = null;

        if (viewType == StatsTab.OVERVIEW.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_overview, null);
            holder = new OverviewViewHolder(itemView);
        } else if (viewType == StatsTab.ADD_READ.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_addread, null);
            holder = new AddReadViewHolder(itemView);
        } else if (viewType == StatsTab.READING_TIME.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_readingtime, null);
            holder = new ReadingTimeViewHolder(itemView);
        } else if (viewType == StatsTab.CATEGORY.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_category, null);
            holder = new CategoryViewHolder(itemView);
        } else if (viewType == StatsTab.DAY_READ_TIME.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_dayreadtime, null);
            holder = new DayReadTimeViewHolder(itemView);
        } else if (viewType == StatsTab.WEBSITES.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_websites, null);
            holder = new WebsitesViewHolder(itemView);
        } else if (viewType == StatsTab.WORD_CLOUD.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_wordcloud, null);
            holder = new WordCloudViewHolder(itemView);
        } else if (viewType == StatsTab.UPGRADE_CARD.getValue()) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_cell_upgrade, null);
            holder = new UpgradeViewHolder(itemView);
        }

        return holder;
    }

    /**
     * Any non-null night-mode JSON selects the dark stats style, and null selects the light one;
     * this matches the check in onCreate.
     */
    private int getThemeForStats(Context context) {
        boolean useDarkTheme = false;
        String nightMode = ArticleUtils.getNightModeJson(context, 0);
        if (nightMode != null) {
            useDarkTheme = true;
        }

        int theme = R.style.Theme_stats;
        if (useDarkTheme) {
            theme = R.style.Theme_stats_dark;
        }

        return theme;
    }

    /**
     * Fetches the word cloud image through the content API and decodes it into wordCloudBitmap.
     * The adapter is not notified here, so the bitmap is picked up the next time the word-cloud
     * card binds.
     */
    private void loadWordCloud() {
        Call<ResponseBody> call = ApiClientFactory.createContentApi(StatsActivity.this)
                .getWordCloud(SessionManager.getAuthorizationHeader(this));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    try {
                        InputStream inputStream = responseBody.byteStream();
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // card on the Picasso path.
                        wordCloudBitmap = BitmapFactory.decodeStream(inputStream);
                        responseBody.close();

                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Shared target for every premium and upgrade button on the cards.
     */
    private void openPremium() {
        Intent intent = new Intent(this, PremiumActivity.class);
        startActivity(intent);
    }

    /**
     * Prepares the card for capture by showing its watermark and hiding its button, renders it to
     * a PNG in the external cache and opens a share chooser with request code 1. onActivityResult
     * reverses the view changes for that code.
     */
    public void shareView(View v, String imageName) {
        shareTarget = v;

        View watermarkView = v.findViewById(R.id.watermark);
        if (watermarkView != null)
            watermarkView.setVisibility(View.VISIBLE);

        View buttonView = v.findViewById(R.id.button);
        if (buttonView != null)
            buttonView.setVisibility(View.INVISIBLE);

        // Avoid possible file URI exposure security exceptions
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The capture happens right after the visibility changes, in the same call, so the image
        // shows the watermark and not the button.
        Bitmap bitmap = StatsActivity.captureView(v);

        try {
            // The file name comes from the caller, here the card's tag or a default.
            File imagePath = new File(getExternalCacheDir(), imageName + ".png");
            FileOutputStream fos;
            fos = new FileOutputStream(imagePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            // The file is made readable by all apps because it is shared as a plain file URI,
            // which the receiving app opens directly.
            imagePath.setReadable(true, false);

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagePath));
            shareIntent.setType("image/png");
            // The intent is also set as this activity's result, so a caller that started this
            // activity gets it back when it finishes.
            setResult(RESULT_OK, shareIntent);

            // Request code 1 is the value onActivityResult checks to undo the watermark and button
            // changes on the shared card.
            startActivityForResult(Intent.createChooser(shareIntent, null), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the bottom navigation which tab to show as selected on this screen.
     */
    @Override
    protected int getSelectedItemId() {
        return R.id.stats_nav;
    }

    /**
     * Runs after the share chooser closes, whatever the user picked; the watermark and button are
     * restored so the card looks as it did before the share.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (shareTarget != null) {
                View watermarkView = shareTarget.findViewById(R.id.watermark);
                if (watermarkView != null)
                    watermarkView.setVisibility(View.GONE);

                View buttonView = shareTarget.findViewById(R.id.button);
                if (buttonView != null)
                    buttonView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_stats;
    }

    /**
     * Sets up the screen in a fixed order. The theme comes first, then cached stats, the network
     * loads, the authorised image client and finally the grid and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String nightMode = ArticleUtils.getNightModeJson(getApplicationContext(), 0);
        int theme = R.style.Theme_stats;
        if (nightMode == null) {
            darkTheme = false;
            theme = R.style.Theme_stats;
        } else {
            darkTheme = true;
            theme = R.style.Theme_stats_dark;
        }

        // The theme must be set before super.onCreate inflates the layout, or the views would be
        // built with the default theme.
        this.setTheme(theme);

        super.onCreate(savedInstanceState);

        // Only the light theme gets a 2dp shadow under the action bar.
        if (!darkTheme) {
            getSupportActionBar().setElevation(2.0f);
        }

        ActionBarTitleHelper titleHelper = new ActionBarTitleHelper();
        titleHelper.setupActionBarTitle(this,getResources().getString(R.string.stats_screen_title));

        progressBar = (FrameLayout) findViewById(R.id.clippedProgressBar);
        progressBar.bringToFront();

        recyclerView = (RecyclerView) this.findViewById(R.id.statsRecyclerView);

        // If cached JSON exists, StatsLoadTask parses it at once, and loadStats then fetches fresh
        // data to replace it.
        String cachedJson = StatsBuilder.getCachedStatsJson(this);
        if (!StringUtils.isEmpty(cachedJson)) {
            StatsLoadTask task = new StatsLoadTask();
            task.execute(cachedJson);
        }

        // adapter is assigned further down; the task's onPostExecute uses it after parsing, and
        // that parsing runs off the main thread while onCreate continues.
        loadStats(cachedJson);

        // Client that adds the authorization header to every request
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        // The header is read on each request, so Picasso loads always carry the
                        // current session's authorization.
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", SessionManager.getAuthorizationHeader(StatsActivity.this))
                                .build());
                    }
                })
                .build();

        loadWordCloud();

        recyclerView.addItemDecoration(new SpacingItemDecoration((int) getApplicationContext().getResources().getDimension(R.dimen.stats_card_margin)));
        // Fixed size is safe here because the item count changes only through full
        // notifyDataSetChanged calls, not per-item inserts.
        recyclerView.setHasFixedSize(true);

        // Two columns when the isTablet boolean resource is true, one otherwise;
        // StaggeredGridLayoutManager lets cards of different heights pack without gaps.
        boolean twoColumns = getResources().getBoolean(R.bool.isTablet);

        int columnCount = twoColumns ? 2 : 1;
        layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new StatsAdapter(this);
        recyclerView.setAdapter(adapter);

        trackScreen("Stats");
    }

    /**
     * Checks a one-time flag in the "authe" preferences that is set elsewhere after a purchase,
     * and redraws every card so premium overlays and the upgrade card change at once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs = getSharedPreferences("authe", Context.MODE_PRIVATE);

        boolean snbJustPurchased = prefs.getBoolean("justpurchased", false);

        if (snbJustPurchased && recyclerView != null) {
            // Clearing the recycled pool drops cached holders that still carry blur overlays or
            // upgrade state, so the rebind starts from fresh views.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();

            // The flag is reset after the refresh, so the full rebuild happens once per purchase
            // and not on every resume.
            prefs.edit().putBoolean("justpurchased", false).apply();
        }
    }
}
