package app.net;

import java.io.IOException;
import java.net.URL;

import org.jsoup.helper.HttpConnection;
import org.jsoup.parser.Parser;
import org.jsoup.nodes.Document;

/**
 * Static entry points to fetch and parse HTML
 */
public class DocumentFetch {

    /**
     * Opens a connection to the given url
     *
     * @param url The url to establish a link to
     * @return The connection handle
     */
    public static Connection connect(String url) {
        return new JsoupConnection(HttpConnection.connect(url));
    }

    /**
     * Parses HTML that is already loaded in memory
     *
     * @param html The HTML as string
     * @return The parsed document
     */
    public static Document parse(String html) {
        // No base URI is given here. Use parseWithInput when relative links must resolve against a
        // page address.
        return Parser.parse(html, "");
    }

    /**
     * Parses HTML that is already loaded in memory with the given parser.
     *
     * @param html    The HTML as string
     * @param baseUri base URI of the document, to resolve relative links against
     * @param parser  the parser to use for building the document
     * @return The parsed document
     */
    public static Document parseWithInput(String html, String baseUri, Parser parser) {
        // The caller picks the parser, so the tree-building rules can differ from parse.
        return parser.parseInput(html, baseUri);
    }

    /**
     * Gets an HTML document from an url.
     *
     * @param url     url to fetch HTML from
     * @param timeout connection timeout, in millis
     * @return the fetched document
     * @throws IOException if the document cannot be fetched
     */
    public static Document fetch(URL url, int timeout) throws IOException {
        Connection connection = new JsoupConnection(HttpConnection.connect(url));
        // The timeout must be set before get(), which executes the request. Setting it afterwards
        // would not affect this fetch.
        connection.timeout(timeout);
        return connection.get();
    }

}
