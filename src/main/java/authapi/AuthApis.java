package authapi;

import com.google.android.gms.common.api.Api;

import auth.AuthApi;

/**
 * The sign-in API that AuthClient serves, taking AuthApi options.
 */
public final class AuthApis {
    public static final Api<AuthApi> AUTH_API = new Api<AuthApi>("Auth.API");

    private AuthApis() {
    }
}
