package app.logging;

import android.util.Log;

import java.util.Locale;

import com.google.android.gms.common.internal.GmsLogger;

/**
 * A logger class that prefixes log messages with a set of tags followed by a space character.
 * The minimal logging level of 2 and above is checked for tag using Log.isLoggable().
 */
public class TaggedLogger {

    private final String prefix;
    private final String tag;
    private final int level;
    private final GmsLogger gmsLogger;

    /**
     * Tags "a" and "b" give the prefix "[a,b] ". With no tags the prefix is empty, so messages
     * pass through unchanged.
     */
    public TaggedLogger(final String tag, final String... tags) {
        if (tags.length == 0) {
            this.prefix = "";
        } else {
            final StringBuilder sb = new StringBuilder().append('[');
            for (final String tagName : tags) {
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(tagName);
            }
            this.prefix = sb.append("] ").toString();
        }
        this.tag = tag;
        this.gmsLogger = new GmsLogger(tag);

        // Finds the lowest priority from VERBOSE up to ASSERT that Log.isLoggable accepts for this
        // tag. If none is accepted, level ends at ASSERT + 1, and isLoggable(int) is then false
        // for every level.
        int level;
        for (level = Log.VERBOSE; level <= Log.ASSERT; level++) {
            if (Log.isLoggable(this.tag, level)) {
                break;
            }
        }
        this.level = level;
    }

    public void debug(final String message, final Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(message, args));
        }
    }

    public void error(final String message, final Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    /**
     * Without args the message is used as it is, so a literal '%' is not read as a format
     * specifier. Locale.US keeps number formatting the same on every device locale.
     */
    protected String formatMessage(final String message, final Object... args) {
        final String formatted = (args != null && args.length > 0)
                ? String.format(Locale.US, message, args)
                : message;

        return prefix.concat(formatted);
    }

    public void info(final String message, final Object... args) {
        Log.i(tag, formatMessage(message, args));
    }

    /**
     * @param level Log.INFO, Log.DEBUG, etc.
     * @return true if logging should happen
     */
    public boolean isLoggable(int level) {
        return this.level <= level;
    }

    public void warn(final String message, final Object... args) {
        Log.w(tag, formatMessage(message, args));
    }
}
