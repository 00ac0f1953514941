/*
 * Service-side base for AuthManager plus a helper that turns any binder into an AuthManager usable
 * by callers.
 */
package auth;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AuthManagerStub extends BinderStub implements AuthManager {
    /** Registers this object as the local AuthManager, so asInterface returns it in-process. */
    protected AuthManagerStub() {
        attachInterface(this, "com.google.android.auth.IAuthManagerService");
    }

    public static AuthManager asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // In-process binders give back the registered stub itself, remote binders are wrapped in a
        // new proxy, and null stays null.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.auth.IAuthManagerService");
        if (queryLocalInterface instanceof AuthManager) {
            return (AuthManager) queryLocalInterface;
        }
        return new AuthManagerProxy(iBinder);
    }
}
