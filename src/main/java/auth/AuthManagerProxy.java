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
    public final Bundle getAuthToken(Account account, String str, Bundle bundle) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        ParcelUtils.writeParcelable(newRequestParcel, account);
        newRequestParcel.writeString(str);
        ParcelUtils.writeParcelable(newRequestParcel, bundle);
        Parcel transact = transact(5, newRequestParcel);
        Bundle bundle2 = ParcelUtils.readParcelable(transact, Bundle.CREATOR);
        // transact() recycles the request but hands the reply to us, so it is recycled once the
        // bundle is read.
        transact.recycle();
        return bundle2;
    }
}
