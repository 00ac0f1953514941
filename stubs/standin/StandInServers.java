package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins for the servers the app talks to, all on one port of 127.0.0.1: the API
 * (/api/...), the text-extraction service (/text/extract.php) and the contact forms (/contact.do,
 * /contactReadwell.do, which record the message). start() points the app's base-URL settings
 * (system properties) at them.
 */
public class StandInServers {

    public final ApiStandIn api = new ApiStandIn();
    /** Every request received, as "METHOD path", in order. */
    public final List<String> received = new ArrayList<>();
    /** The contact-form messages received. */
    public final List<Map<String, List<String>>> messages = new ArrayList<>();
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("cyratix.api.url", base + "api/");
        System.setProperty("cyratix.wordcloud.url", base + "api/oauth/stats/word_cloud");
        System.setProperty("cyratix.extract.url", base + "text/extract.php");
        System.setProperty("cyratix.reader.extract.url", base + "text/extract.php");
        System.setProperty("cyratix.help.contact.url", base + "contact.do");
        System.setProperty("cyratix.feedback.url", base + "contact.do");
        System.setProperty("cyratix.premium.contact.url", base + "contactReadwell.do");
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Params p = new Params();
        p.parse(exchange.getRequestURI().getRawQuery());
        p.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (received) {
            received.add(exchange.getRequestMethod() + " " + path);
        }
        if (path.startsWith("/api/")) {
            api.handle(exchange, path.substring("/api/".length()), p);
        } else if (path.equals("/text/extract.php")) {
            reply(exchange, 200, TextExtractStandIn.extract(p));
        } else if (path.equals("/contact.do") || path.equals("/contactReadwell.do")) {
            synchronized (messages) {
                messages.add(p.asMap());
            }
            reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
