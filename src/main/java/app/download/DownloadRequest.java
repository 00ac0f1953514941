/*
 * Immutable value: all four fields are final and set once by the constructor, which does no
 * checking, so a null id, url or title is passed through and returned as given.
 */
package app.download;

/**
 * One page to download: its id, address and title, and whether stored copies are fetched again.
 */
public class DownloadRequest {

    private final String id;
    private final String url;
    private final String title;
    private final boolean forced;

    public DownloadRequest(String id, String url, String title, boolean forced) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.forced = forced;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isForced() {
        return forced;
    }
}
