/*
 * Constants for the stats charts: reading-time bounds in minutes for createReadingTimeChart,
 * display text for the six reading-time keys, and category names by id, with 100 kept for the
 * merged Others slice.
 */
package app.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsConstants {

    public static final Integer fiveMinutes = 5;
    public static final Integer tenMinutes = 10;
    public static final Integer twentyMinutes = 20;
    public static final Integer fortyMinutes = 40;
    public static final Integer sixtyMinutes = 60;
    public static final Integer sixtyOneMinutes = 61;

    /**
     * Keys match the bucket numbers 0 to 5 that createReadingTimeChart assigns.
     */
    public static final Map<Integer, String> readingTimeRanges =
            new HashMap<Integer, String>() {{
                put(0, "0-5");
                put(1, "5-10");
                put(2, "10-20");
                put(3, "20-40");
                put(4, "40-60");
                put(5, "1hr+");
            }};

    public static final Map<Integer, String> categoryNames =
            new HashMap<Integer, String>() {{
                put(1, "Economy");
                put(2, "Education");
                put(3, "Technology");
                put(4, "Health");
                put(5, "Lifestyle");
                put(6, "News");
                put(7, "Science");
                put(8, "Amusement");
                put(9, "Shopping");
                put(10, "Society");
                put(11, "Sports");
                put(12, "Arts");
                put(100, "Others");
            }};

    /**
     * Must equal the "Others" key in categoryNames so the merged pie slice gets its label.
     */
    public static final Integer othersCategoryId = 100;
}
