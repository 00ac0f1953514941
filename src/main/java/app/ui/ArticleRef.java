/*
 * Mutable record of one saved page: the constructor sets the public fields in its parameter order
 * and they may be changed freely, while paragraphIndex is reached only through its setter and
 * getter.
 */
package app.ui;

/**
 * One entry of the playlist (stored in "readingpagesps"/playlistpref): the saved page and the
 * paragraph listening starts from.
 */
public class ArticleRef {

    public String url;
    public String domain;
    public String title;
    public String urlId;
    public String userId;
    public String date;
    public String imageUrl;
    /** 0/1 unread, 2 read */
    public Integer read;
    public String readTime;
    public String folderId;

    /**
     * Not a constructor argument, so every new entry starts at 0, the first paragraph, until
     * setParagraphIndex is called.
     */
    private int paragraphIndex;

    /**
     * Most parameters are Strings, so the order matters: swapping url and domain still compiles
     * and stores them in the wrong fields.
     */
    public ArticleRef(String url, String domain, String title, String urlId, String userId,
            String date, String imageUrl, Integer read, String readTime, String folderId) {
        this.url = url;
        this.domain = domain;
        this.title = title;
        this.urlId = urlId;
        this.userId = userId;
        this.date = date;
        this.imageUrl = imageUrl;
        this.read = read;
        this.readTime = readTime;
        this.folderId = folderId;
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }
}
