/*
 * Wraps the binder of the bound service, passing BinderProxy both the binder and the service's
 * interface descriptor.
 */
package auth;

import android.os.IBinder;

/**
 * Client-side proxy of the remote sign-in service, as AuthManagerProxy is for AuthManager.
 */
public final class AuthServiceProxy extends BinderProxy implements AuthService {
    AuthServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
