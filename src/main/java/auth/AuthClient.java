/*
 * Connects to the Play services auth service through the GmsClient base class. It supplies the
 * start action, the binder interface descriptor, an empty extras bundle and a minimum APK version.
 * Once the base class has bound, createServiceInterface turns the returned binder into an
 * AuthService, either the local object or a proxy. requiresSignIn decides from the client settings
 * whether an account must be signed in before use.
 */
package auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import authapi.AuthApis;

public final class AuthClient extends GmsClient {
    private final Bundle extras;

    public AuthClient(Context context, Looper looper, ClientSettings clientConfig, AuthApi options,
            GoogleApiClient.ConnectionCallbacks connectionListener, GoogleApiClient.OnConnectionFailedListener failureListener) {
        super(context, looper, 16, clientConfig, connectionListener, failureListener);
        // Any non-null options object stops construction with NoSuchMethodError, so callers must
        // pass null.
        if (options != null) {
            throw new NoSuchMethodError();
        }
        // Starts empty and is what getGetServiceRequestExtraArgs() returns, so no extra values are sent with the connection.
        this.extras = new Bundle();
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.extras;
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    public final int getMinApkVersion() {
        // The base client compares this value against the installed Play services APK version
        // before connecting.
        return 12451000;
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    public final boolean requiresSignIn() {
        ClientSettings config = getClientSettings();
        // Sign-in is required only when an account name is set and at least one scope applies to
        // AUTH_API; an empty account name or an empty scope set gives false.
        return !TextUtils.isEmpty(config.getAccountName()) && !config.getApplicableScopes(AuthApis.AUTH_API).isEmpty();
    }

    @Override // com.google.android.gms.common.internal.GmsClient
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives a null interface instead of a proxy around nothing.
        if (iBinder == null) {
            return null;
        }
        // The descriptor must match the one returned by getServiceDescriptor().
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        // A binder from this process hands back the local service object directly; any other
        // binder is wrapped in a proxy that makes remote calls.
        if (queryLocalInterface instanceof AuthService) {
            return (AuthService) queryLocalInterface;
        }
        return new AuthServiceProxy(iBinder);
    }
}
