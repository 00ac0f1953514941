/*
 * Dagger factory that builds a ContextStringIntHolder from a context, a string and an int
 * provider. Each get() pulls a fresh value from all three providers and builds a new holder. The
 * static create and newInstance methods let generated code build the factory, or a holder directly
 * from plain values, without calling a constructor.
 */
package provider;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContextStringIntFactory implements Factory<ContextStringIntHolder> {
    private final Provider<Context> contextProvider;
    private final Provider<String> stringProvider;
    private final Provider<Integer> intProvider;

    public ContextStringIntFactory(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    /**
     * Same as the constructor; it gives generated code a static way in.
     */
    public static ContextStringIntFactory create(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        return new ContextStringIntFactory(contextProvider, stringProvider, intProvider);
    }

    /**
     * Builds a holder straight from values, with no providers involved.
     */
    public static ContextStringIntHolder newInstance(Context context, String value, int number) {
        return new ContextStringIntHolder(context, value, number);
    }

    @Override
    public ContextStringIntHolder get() {
        // The Integer from intProvider is unboxed, so a null from that provider throws
        // NullPointerException before any holder is built.
        return newInstance(contextProvider.get(), stringProvider.get(), intProvider.get().intValue());
    }
}
