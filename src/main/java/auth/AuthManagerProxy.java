/*
 * Client-side AuthManager that packs getAuthToken arguments into a Parcel, sends them as
 * transaction 5 and unpacks the returned Bundle.
 */
package auth;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AuthManagerProxy extends BinderProxy implements AuthManager {
    AuthManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.auth.IAuthManagerService");
    }

    @Override // auth.AuthManager
    public final Bundle getAuthToken(Account account, String authTokenType, Bundle options) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelUtils.writeParcelable(request, account);
        request.writeString(authTokenType);
        ParcelUtils.writeParcelable(request, options);
        // transact recycles the request itself and rethrows any exception sent back by the remote
        // side; on success this method reads and then recycles the reply.
        Parcel reply = transact(5, request);
        Bundle result = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }
}
