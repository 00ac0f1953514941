package app.injection;

import android.content.Context;

/**
 * Factory for creating instances of Repository.
 * Used in Dependency Injection (DI) frameworks.
 */
public final class ManagerFactory implements dagger.internal.Factory<Repository> {
    private final javax.inject.Provider<Context> contextProvider;
    private final javax.inject.Provider<Service2> serviceProvider;

    /**
     * Constructor to initialize the factory with Context and Service providers.
     */
    public ManagerFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<Service2> serviceProvider) {
        this.contextProvider = contextProvider;
        this.serviceProvider = serviceProvider;
    }

    /**
     * Static method to create a new ManagerFactory instance.
     */
    public static ManagerFactory create(javax.inject.Provider<Context> contextProvider,
                                        javax.inject.Provider<Service2> serviceProvider) {
        return new ManagerFactory(contextProvider, serviceProvider);
    }

    /**
     * Creates and returns a new Repository instance with provided dependencies.
     */
    @Override
    public Repository get() {
        return newRepository(contextProvider.get(), serviceProvider.get());
    }

    /**
     * Static method to instantiate a Repository object.
     */
    public static Repository newRepository(Context context, Service2 service) {
        return new Repository(context, service);
    }
}
