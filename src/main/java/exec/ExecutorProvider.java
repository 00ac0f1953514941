/*
 * Non-instantiable class whose only member is the Factory interface, which supplies
 * ScheduledExecutorService instances.
 */
package exec;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Gives out scheduled executors; a Factory makes each one.
 */
public final class ExecutorProvider {
    private ExecutorProvider() {
    }

    /** Makes a new scheduled executor. */
    public interface Factory {
        ScheduledExecutorService create();
    }
}
