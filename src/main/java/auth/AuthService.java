package auth;

import android.os.IInterface;

/**
 * Contract for the remote sign-in service ("com.google.android.gms.auth.api.internal.IAuthService")
 * that AuthClient binds to. The app calls no method on it.
 */
public interface AuthService extends IInterface {
}
