/*
 * Mutable holder for one chart month, filled entirely through its setters. Only getLabel derives
 * anything: it formats start with the Joda pattern "MMM".
 */
package e5;

import org.joda.time.DateTime;

/**
 * One month of the added/read chart: its start and end, its index (0 = this month) and the number
 * of pages added and read in it.
 */
public class StatsBucket {
    private DateTime start;
    private DateTime end;
    /**
     * Nothing here checks this index against start and end; the code that fills the bucket has to
     * keep them consistent.
     */
    private int index;
    private int addedCount;
    private int readCount;

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /**
     * The short month name of the start, e.g. "Mar".
     */
    public String getLabel() {
        // A null start gives an empty label instead of throwing. The month name follows the
        // default locale, so in English a start in March gives "Mar".
        return start == null ? "" : start.toString("MMM");
    }
}
