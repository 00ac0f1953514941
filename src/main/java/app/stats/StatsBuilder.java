/*
 * Turns a ReadRecordList into chart data and summary numbers for the stats screens, and caches the
 * raw stats JSON in shared preferences. Each chart builder walks the records once and sorts them
 * into integer-keyed counts with incrementBucket. It then wraps those counts as MPAndroidChart bar
 * or pie entries. Throughout, record type 0 or 1 counts as an added article and type 2 as a read
 * one. The four chart builders return null for a null list or fewer than 20 records.
 * fetchReadStats fills the cache asynchronously, and getCachedStatsJson reads it back later;
 * nothing here parses that JSON into records.
 */
package app.stats;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.cyratix.R;
import com.squareup.okhttp.ResponseBody;

import d5.ReadRecord;
import d5.ReadRecordList;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import e5.SiteStat;
import e5.StatsBucket;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import api.ApiClientFactory;
import api.SessionManager;

import b5.DayFormatter;
import b5.IndexAxisFormatter;
import b5.ReadingTimeFormatter;
import b5.WholeNumberFormatter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class StatsBuilder {


    /**
     * Pattern for the date strings on read records, with the English day and month names the
     * server writes.
     */
    public static DateTimeFormatter rfcDateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.ENGLISH);
    /**
     * Used by formatPercent only after the value is already rounded, so it just drops the ".0" of
     * the float: 43.0f prints as "43".
     */
    public static DecimalFormat wholeNumberFormat = new DecimalFormat("#");


    /**
     * Counts added and read records in six buckets, keys 0 to 5, each bounded by values built from
     * today.minusMonths(i), one calendar month each.
     */
    public static StatsCombinedData createAddReadChart(ReadRecordList readRecordList, Context ctx){
        StatsCombinedData combinedData = null;

        List<ReadRecord> readRecords = readRecordList.getRecords();
        // Callers get null here and must handle it before drawing.
        if(readRecords == null || readRecords.size() < 20){
            return null;
        }

        Map<Integer, StatsBucket> statsBuckets = new HashMap<>();

        DateTime today = new DateTime();
        // Key i covers the calendar month i months before today. With today in mid-June, key 0
        // spans June and key 5 spans January.
        for(int i=0; i<6; i++){
            StatsBucket bucket = new StatsBucket();
            DateTime dateValue = today.minusMonths(i);

            // Floor gives the first instant of the month and ceiling the first instant of the
            // next, so neighbouring buckets touch but do not overlap.
            DateTime startTime = dateValue.monthOfYear().roundFloorCopy();
            DateTime endTime = dateValue.monthOfYear().roundCeilingCopy();

            bucket.setStart(startTime);
            bucket.setEnd(endTime);
            bucket.setIndex(i);

            statsBuckets.put(i, bucket);
        }

        // This equals bucket 5's start, so records at or before it are dropped before the bucket
        // search.
        DateTime earliestTime = today.minusMonths(5).monthOfYear().roundFloorCopy();

        for(ReadRecord readRecord : readRecords){
            String dateString = readRecord.getDate();
            if(StringUtils.isEmpty(dateString)){
                continue;
            }

            // parseDateTime throws IllegalArgumentException for a string not matching
            // rfcDateFormat, which ends the whole method.
            DateTime dateTime = rfcDateFormat.parseDateTime(dateString);
            if(!dateTime.isAfter(earliestTime)){
                continue;
            }
            else{
                // add to the first bucket where it belongs
                for(Integer bucketKey : statsBuckets.keySet()){
                    StatsBucket bucket = statsBuckets.get(bucketKey);
                    // Both bounds are exclusive. A record of a type other than 0, 1 or 2 still
                    // matches a bucket but changes no count, and break ends the search either way.
                    if(dateTime.isBefore(bucket.getEnd()) && dateTime.isAfter(bucket.getStart())){
                        if(readRecord.getType()==0 || readRecord.getType() == 1){
                            bucket.setAddedCount(bucket.getAddedCount()+1);
                        }

                        if(readRecord.getType() == 2){
                            bucket.setReadCount(bucket.getReadCount()+1);
                        }

                        break;
                    }
                }
            }


        }

        List<BarEntry> added = new ArrayList<>();
        List<BarEntry> read = new ArrayList<>();

        // Keys are copied, sorted descending and put into a LinkedHashSet, so the loop below runs
        // 5 down to 0 and adds the oldest month's entries and label first.
        Set<Integer> reverseKeys = statsBuckets.keySet();
        ArrayList sortedList = new ArrayList(reverseKeys);
        Collections.sort(sortedList, Collections.reverseOrder());
        reverseKeys = new LinkedHashSet(sortedList);

        List<String> labels = new ArrayList<>();

        for(Integer i : reverseKeys){
            StatsBucket bucket = statsBuckets.get(i);
            // The x value is the bucket index itself, so the bar position comes from the index and
            // not from the loop order.
            BarEntry addedEntry = new BarEntry(bucket.getIndex(), bucket.getAddedCount());
            added.add(addedEntry);

            BarEntry readEntry = new BarEntry(bucket.getIndex(), bucket.getReadCount());
            read.add(readEntry);

            labels.add(bucket.getLabel());
        }

        Map<Integer, String> xAxisLabels = new HashMap<>();

        // labels was filled in reversed key order, so position 0 gets bucket 5's label and
        // position 5 gets bucket 0's.
        for(int i=0; i<6; i++){
            xAxisLabels.put(i, labels.get(i));
        }

        // Data set names come from string resources, which is why a Context is needed.
        BarDataSet addedDataSet = new BarDataSet(added, ctx.getResources().getString(R.string.stats_addread_added));
        BarDataSet readDataSet = new BarDataSet(read, ctx.getResources().getString(R.string.stats_addread_read));
        readDataSet.setColor(R.color.coreColor);
        IndexAxisFormatter xAxisFormatter = new IndexAxisFormatter(xAxisLabels);

        combinedData = new StatsCombinedData(addedDataSet, readDataSet);
        combinedData.setXAxisFormatter(xAxisFormatter);
        combinedData.setValueFormatter(new WholeNumberFormatter());

        return combinedData;
    }

    /**
     * Counts read records (type 2) by reading time into six bars, keys 0 to 5, from up to five
     * minutes to over an hour. Returns null for a null list or fewer than 20 records.
     */
    public static StatsCombinedData createReadingTimeChart(ReadRecordList readRecordList){
        StatsCombinedData combinedData = null;

        Map<Integer, Integer> counts = new HashMap<>();
        List<ReadRecord> readRecords = readRecordList.getRecords();

        if(readRecords == null || readRecords.size() < 20){
            return null;
        }

        for(ReadRecord readRecord : readRecords){
            String readingTime = readRecord.getReadingTime();
            Integer bucket = null;

            if(StringUtils.isEmpty(readingTime) || readRecord.getType() != 2){
                continue;
            }

            // "m:ss" becomes the number m.ss, so "12:45" is 12.45 and lands in key 2. Seconds only
            // matter at a bound: "5:30" becomes 5.3, which is above 5 and goes to key 1. Text that
            // is still not a number after the swap throws NumberFormatException.
            Double readingMinutes = Double.valueOf(readingTime.replace(":", "."));
            if(readingMinutes <= StatsConstants.fiveMinutes.intValue()){
                bucket = 0;
            }
            else if(readingMinutes <= StatsConstants.tenMinutes.intValue()){
                bucket = 1;
            }
            else if(readingMinutes <= StatsConstants.twentyMinutes.intValue()){
                bucket = 2;
            }
            else if(readingMinutes <= StatsConstants.fortyMinutes.intValue()){
                bucket = 3;
            }
            else if(readingMinutes <= StatsConstants.sixtyMinutes.intValue()){
                bucket = 4;
            }
            else if(readingMinutes > StatsConstants.sixtyMinutes.intValue()){
                // Every time above 60 goes to bucket 5.
                bucket = 5;
            }
            else{
                // Only a value that fails every comparison, such as NaN, reaches this skip.
                continue;
            }

            incrementBucket(counts, bucket);
        }

        // make sure all the keys exist
        Integer[] allKeys = new Integer[]{0, 1, 2, 3, 4, 5};
        // Zero-filling keeps six bars even when a range has no reads.
        for(int i=0; i<allKeys.length; i++){
            Integer key = allKeys[i];
            if(counts.get(key) == null){
                counts.put(key, 0);
            }
        }

        List<BarEntry> barEntryList = new ArrayList<>();
        // Each entry's x is its bucket key, so bar placement does not depend on HashMap iteration
        // order.
        for(Integer key : counts.keySet()){
            Integer count = counts.get(key);
            BarEntry barEntry = new BarEntry(key, count);
            barEntryList.add(barEntry);
        }

        BarDataSet dataSet = new BarDataSet(barEntryList, "");

        combinedData = new StatsCombinedData(dataSet);
        // add text to the x axis
        combinedData.setXAxisFormatter(new ReadingTimeFormatter());

        return(combinedData);
    }

    /**
     * Builds a pie of added records (type 0 or 1) per category id. It keeps the seven largest
     * counts and merges the rest under othersCategoryId. Returns null for a null list or fewer
     * than 20 records.
     */
    public static PieData createCategoryChart(ReadRecordList readRecordList, final Context ctx){
        PieData pieData = null;

        Map<Integer, Integer> counts = new HashMap<>();

        List<ReadRecord> readRecords = readRecordList.getRecords();

        if(readRecords == null || readRecords.size() < 20){
            return null;
        }

        for(ReadRecord readRecord : readRecords){
            Integer categoryId = readRecord.getCategoryId();
            if(categoryId <= 0){
                continue;
            }

            if(readRecord.getType() == 0 || readRecord.getType() == 1){
                incrementBucket(counts, categoryId);
            }
        }

        // largest counts first
        Object[] sortedCounts = counts.entrySet().toArray();
        // Sorts by count, descending. Arrays.sort on objects is stable, so tied counts keep their
        // HashMap iteration order.
        Arrays.sort(sortedCounts, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Map.Entry<Integer, Integer>) o2).getValue().compareTo(
                        ((Map.Entry<Integer, Integer>) o1).getValue()
                );
            }
        });

        Map<Integer, Integer> topCategories = new HashMap<>();

        Integer others = null;
        int i=0;
        // The seven largest categories become slices; the rest go into Others.
        for(Object entry : sortedCounts) {
            Integer key = ((Map.Entry<Integer, Integer>) entry).getKey();
            // take the first 7
            if (i < 7) {
                topCategories.put(key, counts.get(key));
            } else {
                // From the eighth entry on, counts build up under othersCategoryId. With nine
                // categories counted 9 down to 1, the slices are 9 to 3 and Others gets 2+1=3.
                // With seven or fewer categories, no Others slice exists.
                others = topCategories.get(StatsConstants.othersCategoryId);
                others = others == null ? 0 : others;
                others = others + counts.get(key);
                topCategories.put(StatsConstants.othersCategoryId, others);
            }
            i++;
        }

        // create the pie entries
        List<PieEntry> pieEntries = new ArrayList<>();
        for(Integer key : topCategories.keySet()){
            // Labels come from categoryNames; an id missing from that map gives a null label.
            PieEntry pieEntry = new PieEntry(topCategories.get(key), StatsConstants.categoryNames.get(key));
            pieEntries.add(pieEntry);
        }

        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setValueLineColor(Color.parseColor("#6e6e6e"));
        dataSet.setDrawValues(false);
        // do colors
        int[] pieColors = ctx.getResources().getIntArray(R.array.piechart);
        dataSet.setColors(pieColors);


        pieData = new PieData(dataSet);

        return(pieData);
    }

    /**
     * Counts read records (type 2) by the hour of day of their parsed date; null with fewer
     * than 20 records.
     */
    public static StatsCombinedData createDayReadTimeChart(ReadRecordList readRecordList, Context ctx){
        StatsCombinedData combinedData = null;

        Map<Integer, Integer> counts = new HashMap<>();

        List<ReadRecord> readRecords = readRecordList.getRecords();
        if(readRecords == null || readRecords.size() < 20){
            return null;
        }

        for(ReadRecord readRecord : readRecords){
            String dateString = readRecord.getDate();
            if(StringUtils.isEmpty(dateString) || readRecord.getType() != 2){
                continue;
            }

            DateTime dateTime = rfcDateFormat.parseDateTime(dateString);

            // hourOfDay runs 0 to 23, so at most 24 keys exist. Only hours with at least one read
            // get a key, and empty hours draw no bar.
            incrementBucket(counts, dateTime.hourOfDay().get());
        }

        List<BarEntry> barEntryList = new ArrayList<>();

        Set<Integer> keySet = counts.keySet();
        for(Integer key  : keySet){
            // skip keys 1 through 4
            if(key == 1 || key == 2 || key == 3 || key == 4){
                continue;
            }

            BarEntry barEntry = new BarEntry(key, counts.get(key));
            barEntryList.add(barEntry);

        }

        BarDataSet dataSet = new BarDataSet(barEntryList, ctx.getResources().getString(R.string.stats_dayreadtime_label));

        combinedData = new StatsCombinedData(dataSet);
        combinedData.setValueFormatter(new DayFormatter());


        return combinedData;
    }

    /**
     * Returns "read", "unread" and "readhours" as strings; a null list, or one without records,
     * gives an empty map.
     */
    public static Map<String, String> getReadStatsSummary(ReadRecordList readStats){
        // A new map is returned on every call, including the early returns.
        Map<String, String> statsSummary = new HashMap<>();
        if(readStats == null){
            return statsSummary;
        }

        // Holds the article id of each read record, with duplicates. The second pass uses it to
        // decide which added articles are still unread.
        List<Integer> readArticleIds = new ArrayList<>();

        int read = 0;
        int readMins = 0;

        List<ReadRecord> readRecords = readStats.getRecords();
        if(readRecords == null){
            return statsSummary;
        }
        for(ReadRecord readRecord : readRecords){
            // if it's read
            if(readRecord.getType() == 2){
                readArticleIds.add(readRecord.getArticleId());
                read++;

                // Each record is rounded to whole minutes before summing, so per-record rounding
                // errors add up.
                readMins += parseReadingMinutes(readRecord.getReadingTime());
            }
        }

        statsSummary.put("read", String.valueOf(read));
        // Integer division truncates: 125 minutes gives "2".
        statsSummary.put("readhours", String.valueOf(readMins/60));


        int unread = 0;
        // Second pass: each type 0 or 1 record whose article id never appears on a type 2 record
        // counts as unread. So an article added twice and never read counts twice.
        for(ReadRecord readRecord : readRecords){
            if(readRecord.getType() != 0 && readRecord.getType() != 1){
                continue;
            }

            if(!readArticleIds.contains(readRecord.getArticleId())){
                unread++;
            }
        }

        statsSummary.put("unread", String.valueOf(unread));

        return statsSummary;
    }

    /**
     * Rounds num/denom to a whole percent. For example, 3 of 7 is 42.857, which rounds to 43 and
     * prints as "43%". Both callers pass a positive denom.
     */
    private static String formatPercent(DecimalFormat format, int num, int denom){
        Integer percent = (int)Math.round(num * 100.0 / denom);

        return format.format((float)percent) + "%";
    }

    /*
    Parse string like "8:56" as "9" and "55:01" as 55
     */
    private static int parseReadingMinutes(String readingTime){
        if(StringUtils.isEmpty(readingTime)){
            return 0;
        }

        String[] parts = readingTime.split(":");
        // Without a colon, the whole string is taken as minutes.
        if(parts.length == 1){
            if(StringUtils.isEmpty(parts[0])){
                return 0;
            }

            return Integer.valueOf(parts[0]);
        }

        try {
            // Only the first two parts are read, so "1:02:03" returns 1.
            Integer minutes = Integer.valueOf(parts[0]);
            Integer seconds = Integer.valueOf(parts[1]);

            // Under a minute rounds up from 30 seconds, so "0:45" gives 1 and "0:29" gives 0.
            // Negative minutes take this path too.
            if (minutes <= 0) {
                if (seconds >= 30) {
                    return 1;
                } else {
                    return 0;
                }
            }

            // Half a minute or more rounds up: "8:30" gives 9.
            if (seconds >= 30) {
                return minutes + 1;
            }

            return minutes;
        }
        catch(NumberFormatException nfe){
            return 0;
        }
    }

    /**
     * Reads the JSON that saveCachedStatsJson stores under "readstatsjson" in the private "authe"
     * preferences, or "" when none is stored.
     */
    public static String getCachedStatsJson(Context context){
        SharedPreferences sp = context.getSharedPreferences("authe", Context.MODE_PRIVATE);
        return sp.getString("readstatsjson", "");
    }

    /**
     * Ranks the sites of added records (type 0 or 1) by their share of all such records that have
     * a site. It keeps the first ten after sorting and folds the rest into one others row.
     */
    public static List<SiteStat> buildWebsiteStats(final Context ctx, ReadRecordList readRecordList){
        List<SiteStat> siteStats = new ArrayList<>();

        List<ReadRecord> readRecords = readRecordList.getRecords();
        if(readRecords == null){
            return siteStats;
        }
        int numRecords = readRecords.size();

        Map<String, Integer> counts = new HashMap<>();

        for(ReadRecord readRecord : readRecords){
            if(readRecord.getType() != 0 && readRecord.getType() != 1){
                continue;
            }

            String site = readRecord.getSite();
            if(!StringUtils.isEmpty(site)){
                // Records with a null or empty site stay out of both the counts and the total.
                incrementSiteCount(counts, site);
            }
        }

        // An empty result returns here, which also keeps formatPercent from dividing by zero.
        if(counts.isEmpty()){
            return siteStats;
        }

        // Percentages are of added records that have a site, not of all records.
        int total = 0;
        for(String site : counts.keySet()){
            total += counts.get(site);
        }

        for(String site : counts.keySet()){
            Integer count = counts.get(site);
            SiteStat siteStat = new SiteStat(site, formatPercent(wholeNumberFormat, count, total), counts.get(site));
            siteStats.add(siteStat);
        }

        // The order follows SiteStat's own compareTo, and the first ten in that order are kept.
        Collections.sort(siteStats);

        int i = 0;
        int others = 0;
        List<SiteStat> finalSiteStats = new ArrayList<>();

        for(SiteStat siteStat : siteStats){
            if(i < 10){
                finalSiteStats.add(siteStat);
            } else{
                others += siteStat.getCount();
            }
            i++;
        }

        // The others row appears only when the sites beyond the first ten hold five or more
        // pages.
        if(others > 4){
            // With 6 pages beyond the top ten out of a total of 120, the row shows 6 and "5%".
            finalSiteStats.add(new SiteStat(ctx.getResources().getString(R.string.stats_sites_others), formatPercent(wholeNumberFormat, others, total), others));
        }

        return finalSiteStats;
    }

    /**
     * Requests fresh stats only when forced or when nothing is cached; otherwise it does nothing.
     * The call is asynchronous and returns at once, so callers read the result later through
     * getCachedStatsJson.
     */
    public static void fetchReadStats(final Activity activity, boolean forceReload){
        String cachedStatsJson = getCachedStatsJson(activity);
        boolean needsUpdate = forceReload || StringUtils.isEmpty(cachedStatsJson);

        if(needsUpdate) {
            ApiClientFactory.createContentApi(activity).getStats(SessionManager.getAuthorizationHeader(activity)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                    // A null body leaves the cached JSON as it was.
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            // string() reads the whole body into memory; on IOException nothing is
                            // saved.
                            String responseBodyString = responseBody.string();
                            saveCachedStatsJson(activity, responseBodyString);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getCachedStatsJson already sees the new value.
     */
    public static void saveCachedStatsJson(Context context, String json){
        context.getSharedPreferences("authe", Context.MODE_PRIVATE)
                .edit()
                .putString("readstatsjson", json)
                .apply();
    }


    // UTILITY METHODS

    private static void incrementBucket(Map<Integer, Integer> counts, Integer key){
        // increment this bucket
        Integer count = counts.get(key);
        // A missing key starts at 1; otherwise the boxed count is incremented and stored back.
        if(count == null){
            counts.put(key, 1);
        }
        else{
            counts.put(key, ++count);
        }
    }

    /**
     * Works the same as incrementBucket, but keyed by site string.
     */
    private static void incrementSiteCount(Map<String, Integer> counts, String site){
        // increment this key
        Integer count = counts.get(site);
        if(count == null){
            counts.put(site, 1);
        }
        else{
            counts.put(site, ++count);
        }
    }



}
