/*
 * Base for binder proxies that keeps the remote binder and its interface descriptor, builds
 * request parcels headed by that descriptor and runs synchronous transactions, returning the reply
 * for subclasses to read.
 */
package auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        // The interface token lets the receiving stub check that the request is meant for its
        // descriptor.
        request.writeInterfaceToken(descriptor);
        return request;
    }

    protected final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            binder.transact(code, request, response, 0);
            // Rethrows, on this side, any exception that the remote implementation wrote into the
            // reply.
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
