/*
 * Supplies Service2 instances for dagger: each get call pulls a fresh Context and two Store values
 * from the providers and passes them to the Service2 constructor. The static newService method
 * lets callers build one directly without providers.
 */
package app.injection;

import android.content.Context;

import store.Store;

public final class CoreFactory implements dagger.internal.Factory<Service2> {
    private final javax.inject.Provider<Context> contextProvider;
    private final javax.inject.Provider<Store> secondProvider;
    private final javax.inject.Provider<Store> firstProvider;

    public CoreFactory(javax.inject.Provider<Context> context, javax.inject.Provider<Store> first, javax.inject.Provider<Store> second) {
        this.contextProvider = context;
        this.firstProvider = first;
        this.secondProvider = second;
    }

    public static CoreFactory create(javax.inject.Provider<Context> context, javax.inject.Provider<Store> first, javax.inject.Provider<Store> second) {
        return new CoreFactory(context, first, second);
    }

    @Override
    public Service2 get() {
        // Both Store arguments share one type, so swapping first and second still compiles; the
        // order here must match Service2's parameter order.
        return newService(contextProvider.get(), firstProvider.get(), secondProvider.get());
    }

    public static Service2 newService(Context context, Store first, Store second) {
        return new Service2(context, first, second);
    }
}
