package app.injection;

import android.content.Context;

/**
 * Factory for creating instances of Repository.
 * Used in Dependency Injection (DI) frameworks.
 */
public final class ManagerFactory implements s1.b_2<Repository> {
    private final l5.a_2<Context> contextProvider;
    private final l5.a_2<Service2> serviceProvider;

    /**
     * Constructor to initialize the factory with Context and Service providers.
     */
    public ManagerFactory(l5.a_2<Context> contextProvider, l5.a_2<Service2> serviceProvider) {
        this.contextProvider = contextProvider;
        this.serviceProvider = serviceProvider;
    }

    /**
     * Static method to create a new ManagerFactory instance.
     */
    public static ManagerFactory create(l5.a_2<Context> contextProvider,
                                        l5.a_2<Service2> serviceProvider) {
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
    public static Repository newRepository(Context context, Object service) {
        return new Repository(context, (Service2) service);
    }
}
