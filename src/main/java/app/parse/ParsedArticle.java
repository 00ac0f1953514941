/*
 * Plain holder filled by ArticleImages.buildArticle; its public fields start null.
 */
package app.parse;

import org.jsoup.nodes.Element;

/**
 * The article extracted from a page: its title, main content element and lead image URL.
 */
public class ParsedArticle {

    public String title;
    public Element content;
    public String images;
}
