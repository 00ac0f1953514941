/*
 * Static no-op hook for executor creation. The private constructor stops anyone making instances.
 */
package concurrency;

/**
 * Hook points of executor creation. No hook is installed, so they do nothing.
 */
public final class ExecutorHooks {
    private ExecutorHooks() {
    }

    /** Called each time an executor is created. */
    public static void onCreateExecutor() {
    }
}
