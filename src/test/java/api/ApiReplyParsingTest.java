/*
 * Checks that Retrofit clients for the auth, content and premium APIs send the expected requests
 * and that Gson turns each JSON reply into its response class. A local HttpServer answers every
 * path under /api/ with a canned body taken from replies. It records each request in requests as
 * the method, the path, the query and the Authorization header. Each test fills replies before
 * making its calls, then reads requests by index in call order.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.AuthResponse;
import premium.PurchaseResponse;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class ApiReplyParsingTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> replies = new java.util.HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. api() reads the port back from getAddress when
        // it builds the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            // The key into replies is the path after /api/, such as oauth/token. A path with no
            // canned reply makes replies.get return null, and the handler then throws a
            // NullPointerException.
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            // getQuery returns the decoded query. String concatenation turns an absent query or an
            // absent Authorization header into the text "null".
            requests.add(exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getQuery()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = replies.get(path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length comes from the byte array, not from the string, so multibyte characters
            // are counted correctly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private <T> T api(Class<T> type) {
        // Builds a fresh client on each call, pointed at this test's server. The trailing slash on
        // the base URL lets relative paths such as oauth/token resolve under /api/.
        return new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient())
                .build().create(type);
    }

    @Test
    public void loginReplyBecomesAuthResponse() throws Exception {
        replies.put("oauth/token", "{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"expires_in\":3600,"
                + "\"user_id\":\"42\",\"token_type\":\"Bearer\",\"scope\":\"all\"}");
        AuthResponse auth = api(AuthApi.class)
                .login("Basic x", "client", "all", "password", "ann@example.com", "pw").execute().body();

        // Shows the parameters arriving in the query in argument order, with the first argument
        // sent as the Authorization header rather than in the query.
        assertEquals("POST oauth/token?client_id=client&scope=all&grant_type=password"
                + "&username=ann@example.com&password=pw Basic x", requests.get(0));
        assertEquals("a1", auth.getAccessToken());
        assertEquals("r1", auth.getRefreshToken());
        // expires_in is read as the int 3600, and the scope key comes back through getTokenScope.
        assertEquals(3600, auth.getExpiresIn());
        assertEquals("42", auth.getUserId());
        assertEquals("Bearer", auth.getTokenType());
        assertEquals("all", auth.getTokenScope());
    }

    @Test
    public void contentAndPremiumRepliesBecomeTheirClasses() throws Exception {
        replies.put("oauth/add_folder", "{\"status\":1,\"subjectCode\":\"ok\",\"folderId\":\"7\",\"folderName\":\"Recipes\"}");
        replies.put("oauth/is_premium", "{\"is_premium\":true}");
        replies.put("oauth/verifyAndroidPurchase", "{\"status\":0,\"success\":false}");

        FolderResponse folder = api(ContentApi.class).addFolder("Bearer t", "Recipes").execute().body();
        // status is a boxed Integer, hence the comparison with Integer.valueOf(1).
        assertEquals(Integer.valueOf(1), folder.getStatus());
        assertEquals("7", folder.getFolderId());
        assertEquals("Recipes", folder.getFolderName());

        PremiumApi premium = api(PremiumApi.class);
        assertTrue(premium.isPremium("Bearer t").execute().body().isPremium());
        PurchaseResponse purchase = premium.verifyPurchase("Bearer t", "tok", "sub", "com.cyratix").execute().body();
        assertFalse(purchase.isSuccess());
        // Index 2 because the add_folder and is_premium calls were recorded as requests 0 and 1.
        assertEquals("POST oauth/verifyAndroidPurchase?purchaseToken=tok&subscriptionId=sub&packageName=com.cyratix Bearer t",
                requests.get(2));
    }
}
