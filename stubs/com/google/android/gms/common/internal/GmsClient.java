package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play services' GmsClient (play-services-base): the base of a client bound to a
 * Play services service. It keeps what it is built with and names the service through the
 * members a subclass overrides; it does not bind anything.
 */
public abstract class GmsClient<T extends IInterface> {
    private final Context context;
    private final Looper looper;
    private final int serviceId;
    private final ClientSettings clientSettings;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** Extra values sent with the service request; none by default. */
    protected Bundle getGetServiceRequestExtraArgs() {
        return new Bundle();
    }

    /** Interface descriptor of the bound service. */
    protected abstract String getServiceDescriptor();

    /** Intent action that starts the service. */
    protected abstract String getStartServiceAction();

    /** Lowest Play services version the client works with. */
    public int getMinApkVersion() {
        return 0;
    }

    /** Whether the client needs a signed-in account; false by default. */
    public boolean requiresSignIn() {
        return false;
    }

    /** Wraps the service's binder in its interface. */
    protected abstract T createServiceInterface(IBinder binder);

    protected final ClientSettings getClientSettings() {
        return clientSettings;
    }
}
