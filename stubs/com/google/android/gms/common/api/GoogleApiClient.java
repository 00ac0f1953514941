package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' GoogleApiClient (play-services-base): only its listener types,
 * which clients take when they are built.
 */
public abstract class GoogleApiClient {

    /** Told when the client connects or is suspended. */
    public interface ConnectionCallbacks {
    }

    /** Told when a connection fails. */
    public interface OnConnectionFailedListener {
    }
}
