/*
 * Keeps the context and two Store instances in final fields set once by the constructor, with no
 * null checks; first and second follow the argument order.
 */
package app.injection;

import android.content.Context;

import store.Store;

/**
 * What CoreFactory builds: the application context with two stores, kept in the order given.
 */
public final class Service2 {
    private final Context context;
    private final Store first;
    private final Store second;

    public Service2(Context context, Store first, Store second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }
}
