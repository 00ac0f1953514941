package store;

/**
 * A store handed to Service2 (CoreFactory); callers use it only as a type.
 */
public interface Store {
}
