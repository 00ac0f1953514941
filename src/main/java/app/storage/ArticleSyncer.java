/*
 * Reports a read event for one article to the content API, passing its id, URL and reading time,
 * but only when the session gives a non-empty authorization header; the request runs
 * asynchronously and its outcome is not acted on.
 */
package app.storage;

import android.app.Activity;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;
import org.apache.commons.lang3.StringUtils;

public class ArticleSyncer {

    public static void sendReadStatus(Activity activity, String urlId, String url, String readTime) {
        String authorization =
                SessionManager.getAuthorizationHeader(activity);

        // A null or empty header skips the request entirely.
        if (!StringUtils.isEmpty(authorization)) {
            //Enqueue the call; the response is ignored
            ApiClientFactory.createContentApi(activity).addReadStats(authorization, urlId, url, readTime).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {

                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }
}
