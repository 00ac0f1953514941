package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.jsoup.parser.Parser;
import org.jsoup.nodes.Document;

/**
 * A Connection provides a convenient interface to fetch content (HTML) from a URL as a Document.
 */
public interface Connection {

    /**
     * HTTP request methods.
     */
    enum Method {
        /**
         * The flag marks which methods carry a request body. POST, PUT and PATCH do; the others
         * send none.
         */
        GET(false),
        POST(true),
        PUT(true),
        DELETE(false),
        PATCH(true),
        HEAD(false),
        OPTIONS(false),
        TRACE(false);
        /**
         * The flag is fixed per constant at declaration. It only describes the method; whoever
         * sends the request decides how to use it.
         */
        private final boolean hasBody;
        Method(final boolean hasBody) {
            this.hasBody = hasBody;
        }
        public final boolean hasBody() {
            return hasBody;
        }
    }

    /**
     * Common methods for Requests and Responses
     * @param <T> Type of Base, either Request or Response.
     */
    interface Base<T extends Base> {
        /**
         * Get the URL
         * @return URL
         */
        URL url();

        /**
         * Set the URL
         * @param url URL
         * @return this
         */
        T url(URL url);

        /**
         * Get the request method.
         * @return method
         */
        Method method();

        /**
         * Set the request method.
         * @param method to set
         * @return this
         */
        T method(Method method);

        /**
         * Gets a map of named values.
         */
        Map<String, String> d();

        /**
         * Sets a named value.
         * @return this
         */
        T a(String name, String value);

        /**
         * Gets a map of named values.
         */
        Map<String, String> n();

        /**
         * Sets a named value.
         * @return this
         */
        T k(String name, String value);
    }

    /**
     * Get the connection request, used to fine tune the outbound request to the peer.
     */
    interface Request extends Base<Request> {

        /**
         * Set the request timeout.
         * @param millis number of milliseconds before timing out.
         * @return this Request, for chaining
         */
        Request setTimeout(int millis);

        /**
         * Set the parser used for the response.
         * @param parser parser to use
         * @return this Request, for chaining
         */
        Request setParser(Parser parser);

        boolean g();

        String h();

        boolean i();

        /**
         * Add a key/value pair to the request data.
         * @return this Request, for chaining
         */
        Request addData(KeyVal keyval);

        boolean l();

        boolean m();

        String o();

        /**
         * Get the request maximum body size.
         */
        int getMaxBodySize();

        /**
         * Get the proxy to use for this request.
         * @return proxy
         */
        Proxy getProxy();

        /**
         * Get the request data.
         */
        Collection<KeyVal> getData();

        /**
         * Get the parser used for the response.
         */
        Parser getParser();

        /**
         * The request timeout. setTimeout takes this value in milliseconds.
         */
        int timeout();
    }

    /**
     * Get the connection response. This will only be valid (i.e., populated) once the request has been executed.
     */
    interface Response extends Base<Response> {

        /**
         * Parse the body of the response as a Document.
         * @return a parsed Document
         * @throws IOException on error
         */
        Document parse() throws IOException;
    }


    /**
     * A Key Value tuple.
     */
    interface KeyVal {
        /**
         * Get the key of a keyval
         * @return the key
         */
        String key();

        /**
         * Get the value of a keyval
         * @return the value
         */
        String value();

        /**
         * Get the input stream associated with this keyval, if any
         * @return input stream if set, or null
         */
        InputStream inputStream();

        /**
         * Does this keyval have an input stream?
         * @return true if this keyval has a loaded input stream; false otherwise
         */
        boolean hasInputStream();
    }

    /**
     * Execute the request.
     * @return the fetched document
     * @throws IOException on error
     */
    Document get() throws IOException;

    /**
     * Set the URL to fetch.
     * @param url URL to connect to
     * @return this Connection, for chaining
     */
    Connection url(URL url);

    /**
     * Sets a cookie sent with the request.
     * @return this Connection, for chaining
     */
    Connection cookie(String name, String value);

    /**
     * Adds a request data parameter.
     * @return this Connection, for chaining
     */
    Connection data(String name, String value);

    /**
     * Sets the request user agent header.
     * @return this Connection, for chaining
     */
    Connection userAgent(String value);

    /**
     * Sets the request referrer header.
     * @return this Connection, for chaining
     */
    Connection referrer(String value);

    /**
     * Set the request timeout.
     * @param milliseconds number of milliseconds before timing out.
     * @return this Connection, for chaining
     */
    Connection timeout(int milliseconds);
}
