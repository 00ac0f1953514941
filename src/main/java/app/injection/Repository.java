/*
 * Keeps the context and Service2 it is given in final fields, set once by the constructor with no
 * null checks.
 */
package app.injection;

import android.content.Context;

/**
 * What ManagerFactory builds: the application context with the Service2 it works through.
 */
public final class Repository {
    private final Context context;
    private final Service2 service;

    public Repository(Context context, Service2 service) {
        this.context = context;
        this.service = service;
    }
}
