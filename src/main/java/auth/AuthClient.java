package auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import apiclient.ApiClient;
import authapi.AuthApis;
import authapi.AuthOptions;
import client.ClientConfig;

public final class AuthClient extends com.google.android.gms.common.internal.c_2 {
    private final Bundle extras;

    /**
     * Only a null options value is accepted; any other value throws NoSuchMethodError.
     */
    public AuthClient(Context context, Looper looper, ClientConfig clientConfig, AuthOptions options,
            ApiClient.ConnectionListener connectionListener, ApiClient.FailureListener failureListener) {
        super(context, looper, 16, clientConfig, connectionListener, failureListener);
        if (options != null) {
            throw new NoSuchMethodError();
        }
        // Starts empty and is what E() returns, so no extra values are sent with the connection.
        this.extras = new Bundle();
    }

    @Override // com.google.android.gms.common.internal.c_2
    protected final Bundle E() {
        return this.extras;
    }

    @Override // com.google.android.gms.common.internal.c_2
    protected final String I() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override // com.google.android.gms.common.internal.c_2
    protected final String J() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override // com.google.android.gms.common.internal.c_2
    public final int k() {
        return 12451000;
    }

    /**
     * True only when the config has a non-empty account name and at least one scope for AUTH_API.
     * A null account name counts as empty.
     */
    @Override // com.google.android.gms.common.internal.c_2
    public final boolean u() {
        ClientConfig config = m0();
        return !TextUtils.isEmpty(config.getAccountName()) && !config.getScopes(AuthApis.AUTH_API).isEmpty();
    }

    @Override // com.google.android.gms.common.internal.c_2
    protected final IInterface w(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // The descriptor must match the one returned by I().
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        if (queryLocalInterface instanceof AuthService) {
            return (AuthService) queryLocalInterface;
        }
        return new AuthServiceProxy(iBinder);
    }
}
