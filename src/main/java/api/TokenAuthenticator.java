/*
 * Answers authentication challenges on the premium and content clients by refreshing the OAuth
 * token and retrying. When OkHttp reports a challenge, authenticate runs a blocking refresh
 * through AuthApi, using the refresh token stored in the authe preferences. On success it saves
 * the new tokens with SessionManager.saveTokens and returns the original request with a new
 * Authorization header. Otherwise it posts a relogin dialog whose only button logs out. Returning
 * null tells OkHttp to stop and hand the failed response to the caller.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyratix.ArticleUtils;
import com.cyratix.R;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.Proxy;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import account.AuthResponse;
import retrofit.Call;
import retrofit.Response;

public class TokenAuthenticator implements Authenticator {
    /**
     * The application context is used for preferences, strings and logout; the activity only hosts
     * the dialog and supplies the UI thread.
     */
    Context appContext;
    Activity activity;

    public TokenAuthenticator(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();

    }

    /**
     * Runs synchronously with execute, because authenticate must return the retry request from the
     * same call.
     */
    private Response<AuthResponse> refreshTokenCall() throws IOException {
        AuthApi authApi = ApiClientFactory.createAuthApi();
        SharedPreferences sharedPref = appContext.getSharedPreferences("authe", Context.MODE_PRIVATE);
        String refreshToken = sharedPref.getString("refreshToken", null);
        // Sends the Basic client credentials with the refresh_token grant and scope all, and
        // decrypts the stored refresh token first because saveTokens keeps it encrypted.
        Call<AuthResponse> refreshTokenCall = authApi.refreshToken(SessionManager.basicAuthHeader(appContext), "YOUR_CLIENT_ID","all", "refresh_token", SessionManager.decryptToken(refreshToken));
        return refreshTokenCall.execute();

    }

    /**
     * Posts the dialog to the UI thread, because authenticate runs on the thread that executes the
     * HTTP call.
     */
    private void showReloginDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled and sets no negative text, so OK, which logs out,
                // is the only way to dismiss it.
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
                        .title(appContext.getString(R.string.app_logout_title))
                        .content(R.string.relogin)
                        .positiveText(android.R.string.ok)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Receives the application context; logout's NEW_TASK flag is what
                                // lets it start the intro screen from here.
                                SessionManager.logout(appContext);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }
                        });
                // A non-null result from ArticleUtils.getNightModeJson, called with 0, switches
                // the dialog to the dark theme.
                if (ArticleUtils.getNightModeJson(appContext,0) != null) {
                    dialogBuilder.theme(Theme.DARK);
                }
                dialogBuilder.build().show();
            }
        });

    }

    @Override
    public com.squareup.okhttp.Request authenticate(Proxy proxy, com.squareup.okhttp.Response response) {
        try {

            Response<AuthResponse> refreshTokenResponse = refreshTokenCall();
            AuthResponse authResponse = refreshTokenResponse.body();
            // Requires both a successful status and a parsed body; a body without success, or
            // success without a body, falls through to the relogin dialog.
            if (authResponse != null && refreshTokenResponse.isSuccess()) {
                SessionManager.saveTokens(appContext, authResponse);
                // header replaces any existing Authorization value. The retry uses the plain
                // access token from the response, while saveTokens stores an encrypted copy.
                return response.request().newBuilder()
                        .header("Authorization", authResponse.getTokenType() + " " + authResponse.getAccessToken())
                        .build();
            } else {
                showReloginDialog();
            }
        } catch (IOException e) {

        }
        // Reached after a failed refresh and also after an IOException; in the IOException case no
        // dialog is shown and OkHttp does not retry.
        return null;
    }

    @Override
    public com.squareup.okhttp.Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
        try {

            Response<AuthResponse> refreshTokenResponse = refreshTokenCall();
            AuthResponse authResponse = refreshTokenResponse.body();
            if (authResponse != null && refreshTokenResponse.isSuccess()) {
                SessionManager.saveTokens(appContext, authResponse);
                return response.request().newBuilder()
                        .header("Authorization", authResponse.getTokenType() + " " + authResponse.getAccessToken())
                        .build();
            } else {
                showReloginDialog();
            }
        } catch (IOException e) {

        }
        return null;
    }
}
