package adapters;

/**
 * Base of the legacy adapters (legacy.LegacyAdapter); it has no members of its own.
 */
public class BaseAdapter {
}
