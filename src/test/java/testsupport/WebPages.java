/*
 * Runs a JDK HttpServer on a free port of the loopback address. put stores HTML under a path and
 * returns its URL; a single handler answers every request by looking up that path. Pages can be
 * added while the server runs, and stop ends it.
 */
package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: web pages served from 127.0.0.1, for saving, reading and extracting.
 */
public final class WebPages {

    private final HttpServer server;
    private final Map<String, String> pages = new HashMap<>();

    public WebPages() throws IOException {
        // Port 0 lets the system choose a free port, which put reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so lookup is by exact path: "/a" and "/a/" are
        // different pages, and a query string is not part of getPath.
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A path with no page gets 404 and an empty body. A length of 0 makes HttpExchange use
            // chunked encoding, so an empty page is sent chunked with no data.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Serves html at path and answers the page's full URL. */
    public String put(String path, String html) {
        pages.put(path, html);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A plain article page: a title, an author, a lead image and the given paragraphs. */
    public String article(String path, String title, String... paragraphs) {
        // Title and paragraphs are inserted without escaping, so they may carry their own markup.
        StringBuilder html = new StringBuilder("<html><head><title>").append(title)
                .append("</title><meta name=\"author\" content=\"Ann Writer\"></head><body><article>");
        for (String paragraph : paragraphs) {
            html.append("<p>").append(paragraph).append("</p>");
        }
        return put(path, html.append("</article></body></html>").toString());
    }

    public void stop() {
        // A delay of 0 closes the server at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
