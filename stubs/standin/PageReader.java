package standin;

import com.google.gson.JsonObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URI;

/**
 * Reads a saved page the way the stand-in servers need it: title, lead image, author, date,
 * domain, category, the main text and its word count.
 */
class PageReader {

    static Document fetch(String url) throws Exception {
        return Jsoup.connect(url).timeout(5000).get();
    }

    static String domain(String url) {
        try {
            String host = new URI(url).getHost();
            return host == null ? "" : host.replaceFirst("^www\\.", "");
        } catch (Exception e) {
            return "";
        }
    }

    static String meta(Document doc, String name) {
        Element meta = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return meta == null ? "" : meta.attr("content");
    }

    /** The element holding the most paragraph text. */
    static Element mainContent(Document doc) {
        Element best = doc.body();
        int bestLength = 0;
        for (Element candidate : doc.select("article, main, div, section")) {
            int length = candidate.select("> p").text().length();
            if (length > bestLength) {
                best = candidate;
                bestLength = length;
            }
        }
        return best;
    }

    static int wordCount(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /** A page entry of the saved list: what the page itself says, or the given title alone. */
    static JsonObject describe(String url, String title) {
        JsonObject page = new JsonObject();
        page.addProperty("url", url);
        page.addProperty("domain", domain(url));
        page.addProperty("urlTitle", title);
        page.addProperty("pimage", "0");
        page.addProperty("author", "");
        page.addProperty("readTime", "");
        page.addProperty("category", "");
        try {
            Document doc = fetch(url);
            if (title == null || title.isEmpty()) {
                page.addProperty("urlTitle", doc.title());
            }
            String image = meta(doc, "og:image");
            page.addProperty("pimage", image.isEmpty() ? "0" : image);
            page.addProperty("author", meta(doc, "author"));
            page.addProperty("category", meta(doc, "article:section"));
            int seconds = wordCount(mainContent(doc).text()) * 60 / 200;
            page.addProperty("readTime", String.format("%d:%02d", seconds / 60, seconds % 60));
        } catch (Exception e) {
            // An unreachable page is saved with what the request said.
        }
        return page;
    }
}
