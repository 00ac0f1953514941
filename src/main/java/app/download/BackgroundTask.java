/*
 * Runs a subclass's work on a shared thread pool and reports on the main thread: onStart before
 * the work, then onSuccess, or onCancelled after cancellation or any exception. Subclasses get a
 * Context by wrapping the one passed in.
 */
package app.download;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask<Params> extends ContextWrapper {

    private final static Executor sharedExecutor;
    static {
        // Shared by every task. With an unbounded queue the pool runs at most its five core
        // threads and queues the rest, since extra threads are only added when the queue refuses
        // work.
        sharedExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    private boolean cancelled = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BackgroundTask(Context base) {
        super(base);
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        sharedExecutor.execute(() -> runTask(params));
    }

    /**
     * Callbacks are posted, not awaited, so processInBackground may already be running when
     * onStart executes. The checks between steps turn a set flag into an InterruptedException that
     * skips to onCancelled.
     */
    private void runTask(Params... params) {
        try {
            checkCancelled();

            mainHandler.post(this::onStart);

            checkCancelled();

            processInBackground(params);

            checkCancelled();

            mainHandler.post(this::onSuccess);
        }
        catch (InterruptedException e) {
            mainHandler.post(this::onCancelled);
        }
        catch (Exception e) {

            new StringBuilder().append("executeAsync: ").append(e.getMessage()).append("\n");
            // A failed run reports like a cancelled one, so the caller still learns it ended.
            mainHandler.post(this::onCancelled);
        }
    }

    private void checkCancelled() throws InterruptedException {
        if (isCancelled()) throw new InterruptedException();
    }

    protected abstract Void processInBackground(Params... params);

    protected void onStart() {}

    protected abstract void onCancelled();

    protected abstract void onSuccess();

    public boolean isCancelled() {
        return cancelled;
    }
}
