package loaders;

/**
 * Base of the legacy loaders (legacy.LegacyLoader); it has no members of its own.
 */
public class BaseLoader {
}
