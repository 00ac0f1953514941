/*
 * Immutable value that bundles a Context, a String and an int. The fields are private and final,
 * have no getters and are set only by the constructor.
 */
package provider;

import android.content.Context;

/**
 * What ContextStringIntFactory builds: a context with a string and an int value.
 */
public final class ContextStringIntHolder {
    private final Context context;
    private final String value;
    private final int number;

    public ContextStringIntHolder(Context context, String value, int number) {
        this.context = context;
        this.value = value;
        this.number = number;
    }
}
