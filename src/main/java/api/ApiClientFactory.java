/*
 * Builds Retrofit service proxies for the premium, auth and content endpoints, each on a new
 * OkHttpClient with a Gson converter and the same base URL. The premium and content clients get a
 * TokenAuthenticator bound to the given activity, so a challenged request can refresh its token
 * and be retried. The auth client has no authenticator, and it is the client TokenAuthenticator
 * itself uses to perform that refresh.
 */
package api;

import android.app.Activity;

import com.squareup.okhttp.OkHttpClient;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class ApiClientFactory {

    /**
     * Every call builds a new HTTP client and Retrofit instance, so nothing is shared between the
     * returned proxies.
     */
    public static PremiumApi createPremiumApi(Activity activity) {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setAuthenticator(new TokenAuthenticator(activity));
        // The base URL is the cyratix.api.url system property when it is set, otherwise the
        // default. Retrofit resolves relative paths such as oauth/token against it, so a
        // replacement value must keep the trailing slash.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("cyratix.api.url", "https://www.reader.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build().create(PremiumApi.class);
    }

    /**
     * No TokenAuthenticator is installed here, so the refresh call that TokenAuthenticator makes
     * through this client does not start another refresh.
     */
    public static AuthApi createAuthApi() {
        OkHttpClient httpClient = new OkHttpClient();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("cyratix.api.url", "https://www.reader.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build().create(AuthApi.class);
    }

    public static ContentApi createContentApi(Activity activity) {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setAuthenticator(new TokenAuthenticator(activity));
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("cyratix.api.url", "https://www.reader.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build().create(ContentApi.class);
    }
}
