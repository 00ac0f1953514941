/*
 * Builds a JSON reply from the page fetched via PageReader; an exception anywhere overwrites
 * content with FAILED but keeps any fields already added.
 */
package standin;

import com.google.gson.JsonObject;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for the text-extraction service (text/extract.php): fetches the page at the posted
 * url and answers its title, main text as HTML, lead image, author, date, domain and word count;
 * content "FAILED" when the page can't be read.
 */
class TextExtractStandIn {

    static String extract(Params p) {
        JsonObject reply = new JsonObject();
        String url = p.get("url");
        try {
            Document doc = PageReader.fetch(url);
            Element content = PageReader.mainContent(doc);
            reply.addProperty("content", content.select("> p").outerHtml());
            reply.addProperty("title", doc.title());
            reply.addProperty("og_image", PageReader.meta(doc, "og:image"));
            reply.addProperty("author", PageReader.meta(doc, "author"));
            reply.addProperty("date", PageReader.meta(doc, "article:published_time"));
            reply.addProperty("domain", PageReader.domain(url));
            reply.addProperty("word_count", PageReader.wordCount(content.select("> p").text()));
        } catch (Exception e) {
            reply.addProperty("content", "FAILED");
        }
        return reply.toString();
    }
}
