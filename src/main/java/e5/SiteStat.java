/*
 * Immutable row of the websites table, set only through the constructor. compareTo swaps the
 * arguments of Integer.compare so that sorting puts the largest count first.
 */
package e5;

/**
 * One row of the websites card: a site, its share of the added pages as a percent text and the
 * number of pages. Sorts by count, highest first.
 */
public class SiteStat implements Comparable<SiteStat> {
    private String domain;
    private String percentage;
    private int count;

    public SiteStat(String domain, String percentage, int count) {
        this.domain = domain;
        this.percentage = percentage;
        this.count = count;
    }

    public String getDomain() {
        return domain;
    }

    public String getPercentage() {
        return percentage;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(SiteStat other) {
        // Comparing other's count to this one gives descending order: counts 3 and 5 sort as 5, 3.
        // Equal counts compare as 0 and keep no particular order.
        return Integer.compare(other.count, count);
    }
}
