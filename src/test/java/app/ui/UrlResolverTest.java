/*
 * Checks UrlResolver.resolve on relative references against a page URL. Each ../ climbs one folder
 * above the page's folder, while ./ and bare names stay in that folder. A leading / keeps only the
 * scheme and host, and a $ reference comes back unchanged.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlResolverTest {

    private static final String PAGE = "https://news.example.com/blog/2020/post.html";

    @Test
    public void parentAndCurrentSegmentsResolveAgainstThePageFolder() {
        assertEquals("https://news.example.com/blog/img/a.png", UrlResolver.resolve("../img/a.png", PAGE));
        // Two ../ from /blog/2020/ reach the root, giving /img/a.png.
        assertEquals("https://news.example.com/img/a.png", UrlResolver.resolve("../../img/a.png", PAGE));
        assertEquals("https://news.example.com/blog/2020/img/a.png", UrlResolver.resolve("./img/a.png", PAGE));
        assertEquals("https://news.example.com/blog/2020/css/site.css", UrlResolver.resolve("css/site.css", PAGE));
    }

    @Test
    public void rootRelativePathKeepsTheHost() {
        assertEquals("https://news.example.com/img/a.png", UrlResolver.resolve("/img/a.png", PAGE));
    }

    @Test
    public void aHostOnlyBaseKeepsItsHost() {
        assertEquals("https://news.example.com/bg.png", UrlResolver.resolve("bg.png", "https://news.example.com"));
        assertEquals("https://news.example.com/bg.png", UrlResolver.resolve("../bg.png", "https://news.example.com/site.css"));
    }

    @Test
    public void dollarReferenceIsLeftAlone() {
        assertEquals("$var", UrlResolver.resolve("$var", PAGE));
    }
}
