/*
 * Holds one stats record as read from JSON. It has only getters, so the fields are filled by
 * reflection and keep null or 0 when a key is missing.
 */
package d5;

/**
 * One record of the stats JSON ("oauth/stats"): an article added (type 0 or 1) or read (type 2),
 * with its date, reading time ("m:ss"), category id and site.
 */
public class ReadRecord {
    /**
     * Boxed Integer, so a missing id reads as null rather than 0; the same holds for categoryId.
     */
    private Integer articleId;
    private int type;
    private String date;
    private String readingTime;
    private Integer categoryId;
    private String site;

    public Integer getArticleId() {
        return articleId;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getReadingTime() {
        return readingTime;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getSite() {
        return site;
    }
}
