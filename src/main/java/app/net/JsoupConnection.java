/*
 * Adapts a jsoup connection to the app's Connection interface. Each setter passes its argument to
 * the wrapped jsoup connection and returns this wrapper, so the request state lives in jsoup while
 * calls chain on the app type. get() runs the request and returns jsoup's parsed Document, letting
 * its IOException through.
 */
package app.net;

import java.io.IOException;
import java.net.URL;

import org.jsoup.nodes.Document;

/**
 * Serves the app's Connection by handing each call on to a jsoup connection.
 */
class JsoupConnection implements Connection {

    private final org.jsoup.Connection connection;

    JsoupConnection(org.jsoup.Connection connection) {
        this.connection = connection;
    }

    @Override
    public Document get() throws IOException {
        return connection.get();
    }

    @Override
    public Connection url(URL url) {
        connection.url(url);
        // Returns the wrapper rather than jsoup's own return value, so a chain of calls keeps the
        // app's Connection type.
        return this;
    }

    @Override
    public Connection cookie(String name, String value) {
        connection.cookie(name, value);
        return this;
    }

    @Override
    public Connection data(String name, String value) {
        connection.data(name, value);
        return this;
    }

    @Override
    public Connection userAgent(String value) {
        connection.userAgent(value);
        return this;
    }

    @Override
    public Connection referrer(String value) {
        connection.referrer(value);
        return this;
    }

    @Override
    public Connection timeout(int milliseconds) {
        connection.timeout(milliseconds);
        return this;
    }
}
