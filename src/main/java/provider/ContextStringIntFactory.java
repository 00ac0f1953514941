package provider;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new ContextStringIntHolder on every get() call, pulling fresh values from the three
 * providers each time.
 */
public final class ContextStringIntFactory implements Factory<ContextStringIntHolder> {
    private final Provider<Context> contextProvider;
    private final Provider<String> stringProvider;
    private final Provider<Integer> intProvider;

    public ContextStringIntFactory(Provider<Context> provider, Provider<String> provider2, Provider<Integer> provider3) {
        contextProvider = provider;
        stringProvider = provider2;
        intProvider = provider3;
    }

    public static ContextStringIntFactory create(Provider<Context> provider, Provider<String> provider2, Provider<Integer> provider3) {
        return new ContextStringIntFactory(provider, provider2, provider3);
    }

    /**
     * Builds the holder directly from the given values, without going through any provider.
     */
    public static ContextStringIntHolder newInstance(Context context, String str, int i) {
        return new ContextStringIntHolder(context, str, i);
    }

    @Override
    public ContextStringIntHolder get() {
        // The Integer is unboxed here, so a provider that yields null throws NullPointerException.
        return newInstance(contextProvider.get(), stringProvider.get(), intProvider.get().intValue());
    }
}
