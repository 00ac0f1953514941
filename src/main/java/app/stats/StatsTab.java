/*
 * Numbers the stats screen tabs 0 to 7; getValue returns each tab's fixed integer.
 */
package app.stats;

public enum StatsTab {
    OVERVIEW(0),
    ADD_READ(1),
    READING_TIME(2),
    CATEGORY(3),
    DAY_READ_TIME(4),
    WEBSITES(5),
    WORD_CLOUD(6),
    UPGRADE_CARD(7);
    private final int value;

    StatsTab(final int newValue) {
        value = newValue;
    }

    public int getValue(){
        return value;
    }
}
