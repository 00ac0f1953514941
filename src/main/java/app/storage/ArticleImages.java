/*
 * Turns raw page HTML into a ParsedArticle and later rewrites the article's images for offline
 * reading. buildArticle parses with jsoup, reads the title and lead image first, strips
 * non-content tags, picks a content root by paragraph scoring and copies its children into a new
 * div, with the lead image first and carrying a marker class. processImages checks for that marker
 * and adds the lead image when it is absent. When asked to download, it saves each http(s) image
 * into the article folder and points the image's src at the saved file. The two methods share only
 * the marker class and the main-content id.
 */
package app.storage;

import android.content.Context;

import com.cyratix.ArticleUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import app.parse.ParsedArticle;

/**
 * Local article extraction (title, main content, lead image) and the article's images: the lead
 * image is put at the top of the article, and images are saved in the article folder as
 * MAIN_IMAGE_<id>.<ext> (lead) and IMG<id>t<n>.<ext>, their src pointing at the saved files.
 */
public class ArticleImages {

    /**
     * Marker class on the inserted lead image; processImages looks for it to avoid adding the lead
     * image twice and to name its file MAIN_IMAGE_.
     */
    private static final String LEAD_IMAGE_CLASS = "ff-og-image-inserted";
    /**
     * Matched against an element's class and id joined by a space, and a match lowers the score by
     * 25; (?i) ignores case and the surrounding .* lets the word sit anywhere, so navbar or
     * menu-top both match.
     */
    private static final String UNLIKELY = "(?i).*(comment|footer|sidebar|sponsor|share|social|related|promo|advert|banner|menu|nav|popup|cookie).*";
    /**
     * Matched the same way as UNLIKELY but adds 25; an element can match both, so a class main-nav
     * nets zero.
     */
    private static final String LIKELY = "(?i).*(article|content|post|entry|story|main|text|body).*";

    public ArticleImages() {
    }

    /**
     * Finds the title, the element holding most of the paragraph text and the lead image of the
     * page. The content is a div#main-content[paperspandiv=1] with absolute links and the lead
     * image first.
     */
    public ParsedArticle buildArticle(String url, String html) {
        ParsedArticle article = new ParsedArticle();
        // Null html or url become empty strings before parsing; the url is the base for the absUrl
        // calls below, so with no url a relative link resolves to an empty string.
        Document doc = Jsoup.parse(html == null ? "" : html, url == null ? "" : url);

        // Read before the tag removal below, since the h1 fallback in findTitle may sit inside a
        // header that the removal drops.
        article.title = findTitle(doc);
        article.images = findLeadImage(doc);

        // Drops scripts, forms, navigation and page chrome so their text cannot score in
        // findContentRoot and none of it is copied into the article.
        doc.select("script,style,noscript,iframe,form,nav,header,footer,aside,button,input,select,textarea,svg").remove();
        Element root = findContentRoot(doc);

        // The new container carries id main-content, which processImages looks up to place a
        // missing lead image.
        Element content = new Element("div").attr("paperspandiv", "1").attr("id", "main-content");
        if (root != null) {
            for (Element img : root.select("img[src]")) {
                // Rewrites src to the absolute URL against the page url; a src that cannot be
                // resolved becomes empty.
                img.attr("src", img.absUrl("src"));
            }
            for (Element link : root.select("a[href]")) {
                link.attr("href", link.absUrl("href"));
            }
            // With no og or twitter image, the first image of the content root, already absolute,
            // becomes the lead image.
            if (StringUtils.isEmpty(article.images)) {
                Element firstImage = root.select("img[src]").first();
                if (firstImage != null) {
                    article.images = firstImage.attr("src");
                }
            }
            // Walks a copy of the child list and appends clones, so the parsed tree is not altered
            // while it is read; content receives the root's children, not the root element with
            // its tag and attributes.
            for (Node node : new ArrayList<Node>(root.childNodes())) {
                content.appendChild(node.clone());
            }
        }

        if (!StringUtils.isEmpty(article.images)) {
            removeImages(content, article.images);
            content.prependElement("img").attr("src", article.images).addClass(LEAD_IMAGE_CLASS);
        }

        article.content = content;
        return article;
    }

    /**
     * Puts the lead image at the top of the article when none is there yet. With download set,
     * each image is saved in the article folder and its src becomes the saved file name, which
     * resolves when the article file is opened from that folder; images that cannot be fetched
     * keep their remote src. Relative sources are resolved against the domain.
     */
    public Document processImages(Document doc, String leadImage, String domain, String urlId, boolean download, int location, Context ctx) {
        // A null document returns null with nothing done.
        if (doc == null) {
            return null;
        }

        // The marker check keeps a document built by buildArticle from getting a second lead
        // image.
        if (!StringUtils.isEmpty(leadImage) && doc.select("img." + LEAD_IMAGE_CLASS).isEmpty()) {
            Element container = doc.getElementById("main-content");
            // Falls back to the body when the document has no main-content element, as with HTML
            // not built by buildArticle.
            if (container == null) {
                container = doc.body();
            }
            if (container != null) {
                removeImages(container, leadImage);
                // The added image carries the marker class, so the download loop below names its
                // file MAIN_IMAGE_.
                container.prependElement("img").attr("src", leadImage)
                        .addClass(LEAD_IMAGE_CLASS).addClass("hero-image").addClass("download");
            }
        }

        // Without download, or without a urlId to name the folder and files, only the lead-image
        // step runs.
        if (!download || StringUtils.isEmpty(urlId)) {
            return doc;
        }

        File folder = null;
        // Counter for non-lead images, starting at 1 and rising only when one is named, so skipped
        // images leave no gap: the first two remote body images of urlId 42 become IMG42t1 and
        // IMG42t2.
        int n = 1;
        for (Element img : doc.select("img[src]")) {
            String src = resolve(img.attr("src"), domain);
            // After resolve, anything not http(s) is left untouched, such as a data: URI, a
            // root-relative path with no domain, or a file name already saved by an earlier run.
            if (!src.startsWith("http://") && !src.startsWith("https://")) {
                continue;
            }

            String name;
            if (img.hasClass(LEAD_IMAGE_CLASS)) {
                name = "MAIN_IMAGE_" + urlId;
            } else {
                name = "IMG" + urlId + "t" + n++;
            }
            // The extension comes from ArticleUtils.getImageExtension on the lowercased URL and is
            // appended to the name as returned.
            String fileName = name + ArticleUtils.getImageExtension(src.toLowerCase());

            // The folder is made on the first remote image only, so a document with no remote
            // images creates no folder.
            if (folder == null) {
                folder = StorageFiles.getOrCreateDir(urlId, location, ctx);
            }
            if (saveImage(src, new File(folder, fileName))) {
                // The bare file name is a relative src, which resolves only when the article file
                // is opened from the same folder.
                img.attr("src", fileName);
            } else {
                // On failure src becomes the resolved URL, so protocol-relative and root-relative
                // sources still load online.
                img.attr("src", src);
            }
        }

        return doc;
    }

    /**
     * Compares the raw src attribute to the given text exactly; select returns a separate list, so
     * removing elements from the tree inside the loop does not disturb the iteration.
     */
    private static void removeImages(Element container, String src) {
        for (Element img : container.select("img[src]")) {
            if (src.equals(img.attr("src"))) {
                img.remove();
            }
        }
    }

    private static String resolve(String src, String domain) {
        if (src.startsWith("//")) {
            return "https:" + src;
        }
        if (src.startsWith("/") && !StringUtils.isEmpty(domain)) {
            return "https://" + domain + src;
        }
        return src;
    }

    /**
     * Returns false when the stream cannot be opened or the copy throws, and the caller then keeps
     * the remote src.
     */
    private static boolean saveImage(String src, File file) {
        InputStream input = ArticleUtils.openUrlStream(src);
        if (input == null) {
            return false;
        }
        try {
            FileUtils.copyInputStreamToFile(input, file);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tries the title element text, then og:title content, then the first h1 text, moving on
     * whenever the result is blank; the result is trimmed and never null.
     */
    private static String findTitle(Document doc) {
        String title = doc.title();
        if (StringUtils.isBlank(title)) {
            Element ogTitle = doc.select("meta[property=og:title]").first();
            if (ogTitle != null) {
                title = ogTitle.attr("content");
            }
        }
        if (StringUtils.isBlank(title)) {
            Element h1 = doc.select("h1").first();
            if (h1 != null) {
                title = h1.text();
            }
        }
        return title == null ? "" : title.trim();
    }

    private static String findLeadImage(Document doc) {
        // The first matching meta in document order wins, whichever of the four forms it uses.
        Element meta = doc.select("meta[property=og:image], meta[name=og:image], meta[name=twitter:image], meta[property=twitter:image]").first();
        if (meta != null) {
            // absUrl resolves content against the page URL; when that yields empty, the raw
            // content is kept as written.
            String image = meta.absUrl("content");
            if (StringUtils.isEmpty(image)) {
                image = meta.attr("content");
            }
            return image;
        }
        return null;
    }

    /**
     * Scores the parents of paragraphs by their text (length and commas) and by class and id
     * names, as readability does, and returns the best; the body when no paragraph is found.
     */
    private static Element findContentRoot(Document doc) {
        // LinkedHashMap keeps first-scored order, so among equal scores the element scored first
        // wins, because the pick below needs a strictly higher score.
        Map<Element, Double> scores = new LinkedHashMap<Element, Double>();
        for (Element para : doc.select("p, pre, td, blockquote")) {
            String text = para.text();
            // Blocks under 25 characters add no score, so short captions and labels are ignored.
            if (text.length() < 25) {
                continue;
            }
            // One point, plus one per comma-separated piece, plus one per full 100 characters up
            // to 3: 250 characters with two commas gives 1 + 3 + 2 = 6.
            double score = 1 + text.split(",").length + Math.min(text.length() / 100, 3);
            Element parent = para.parent();
            if (parent == null) {
                continue;
            }
            // The parent gets the full score and the grandparent half, so a wrapper around several
            // scored blocks can outscore each of them.
            addScore(scores, parent, score);
            if (parent.parent() != null) {
                addScore(scores, parent.parent(), score / 2);
            }
        }

        Element best = null;
        double bestScore = 0;
        for (Map.Entry<Element, Double> entry : scores.entrySet()) {
            Element candidate = entry.getKey();
            String names = candidate.className() + " " + candidate.id();
            double score = entry.getValue();
            // The class and id adjustment is used only for this comparison and is not written back
            // to the map.
            if (names.matches(UNLIKELY)) {
                score -= 25;
            }
            if (names.matches(LIKELY)) {
                score += 25;
            }
            // best == null takes the first candidate even with a negative score, so any scored
            // element is preferred over the body fallback.
            if (best == null || score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }

        // html can win when a scored block's parent is body, making html the grandparent; the body
        // is used then, as it is when nothing scored.
        if (best == null || "html".equals(best.tagName())) {
            best = doc.body();
        }
        return best;
    }

    /**
     * Adds to an element's running total, starting from the given score for an element not yet in
     * the map.
     */
    private static void addScore(Map<Element, Double> scores, Element element, double score) {
        Double current = scores.get(element);
        scores.put(element, current == null ? score : current + score);
    }
}
