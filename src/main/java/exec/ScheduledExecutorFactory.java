/*
 * Supplies ExecutorProvider with a scheduled executor backed by a single thread, and calls
 * ExecutorHooks.onCreateExecutor before each one is built. The unconfigurable wrapper stops
 * callers from casting the executor back to change its pool settings.
 */
package exec;

import concurrency.ExecutorHooks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class ScheduledExecutorFactory implements ExecutorProvider.Factory {
    @Override
    public final ScheduledExecutorService create() {
        ExecutorHooks.onCreateExecutor();
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1));
    }
}
