/*
 * Single-method contract: implementers free what they hold in release().
 */
package app.lifecycle;

/**
 * Something the main list screen holds that frees its resources when the screen is destroyed.
 */
public interface Releasable {

    void release();
}
