/*
 * Registers the sign-in API for Google Play services' GoogleApiClient. The Api value pairs a
 * client key with a client builder. When a GoogleApiClient is built with AUTH_API, buildClient
 * makes an AuthClient from the context, looper, settings, AuthApi options and callbacks. That
 * client is found again by CLIENT_KEY.
 */
package authapi;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import auth.AuthApi;
import auth.AuthClient;

/**
 * The sign-in API that AuthClient serves, taking AuthApi options: its builder makes the AuthClient.
 */
public final class AuthApis {
    /**
     * A single shared key instance; a lookup must use this same object.
     */
    private static final Api.ClientKey<AuthClient> CLIENT_KEY = new Api.ClientKey<AuthClient>();

    private static final Api.AbstractClientBuilder<AuthClient, AuthApi> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<AuthClient, AuthApi>() {
                @Override
                public AuthClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                        AuthApi options, GoogleApiClient.ConnectionCallbacks connectionListener,
                        GoogleApiClient.OnConnectionFailedListener failureListener) {
                    return new AuthClient(context, looper, clientSettings, options, connectionListener, failureListener);
                }
            };

    /**
     * Named Auth.API; this is the value handed to GoogleApiClient.Builder.addApi.
     */
    public static final Api<AuthApi> AUTH_API = new Api<AuthApi>("Auth.API", CLIENT_BUILDER, CLIENT_KEY);

    private AuthApis() {
    }
}
