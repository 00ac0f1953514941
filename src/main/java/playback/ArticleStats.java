/*
 * Mutable per-article figures keyed by an id that never changes. The paragraph list, the index and
 * the time left are each set separately, so nothing ties the index to the size of the list.
 */
package playback;

import java.util.List;

/**
 * Listening figures of one playlist article: its paragraphs, the paragraph reached and the
 * minutes of listening left from there.
 */
public class ArticleStats {

    private final String id;
    private double timeLeft;
    /**
     * Stays 0, the first paragraph, until setParagraphIndex is called.
     */
    private int paragraphIndex;
    private List<String> paragraphs;

    public ArticleStats(String id) {
        this.id = id;
    }

    /** Minutes of listening left. */
    public void setTimeLeft(double timeLeft) {
        this.timeLeft = timeLeft;
    }

    public double getTimeLeft() {
        return timeLeft;
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public void setParagraphs(List<String> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public List<String> getParagraphs() {
        return paragraphs;
    }

    public int getParagraphCount() {
        // A list that was never set counts as 0 paragraphs, so callers need no null check; an
        // empty list also gives 0.
        return paragraphs == null ? 0 : paragraphs.size();
    }
}
