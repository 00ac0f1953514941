/*
 * Binder interface that returns an auth token bundle for an account and token type.
 */
package auth;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface AuthManager extends IInterface {
    Bundle getAuthToken(Account account, String authTokenType, Bundle options) throws RemoteException;
}
