/*
 * Tests BackgroundTask's threading and callbacks. The first case checks that processInBackground
 * runs on a worker thread and onSuccess runs on the main thread, with onStart recorded before
 * success. The second case checks that a run that throws reports onCancelled and never onSuccess.
 * Events are collected in a list and thread identities in a two-slot array for the assertions.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppFlow;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void worksOffTheMainThreadAndReportsOnIt() throws Exception {
        final List<String> events = new ArrayList<>();
        // Slot 0 holds the worker thread and slot 1 the thread that ran onSuccess. It is an array
        // because code in the anonymous class can only write through a final reference.
        final Thread[] threads = new Thread[2];
        BackgroundTask<String> task = new BackgroundTask<String>(RuntimeEnvironment.getApplication()) {
            @Override
            protected Void processInBackground(String... params) {
                threads[0] = Thread.currentThread();
                // The worker adds under the list's lock because the main thread may touch the same
                // list at the same time.
                synchronized (events) {
                    events.add("work " + params[0]);
                }
                return null;
            }

            @Override
            protected void onStart() {
                events.add("start");
            }

            @Override
            protected void onCancelled() {
                events.add("cancelled");
            }

            @Override
            protected void onSuccess() {
                threads[1] = Thread.currentThread();
                events.add("success");
            }
        };
        task.execute("page");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, idling the main looper every 10 ms so that callbacks
        // posted to it, such as onStart and onSuccess, get to run.
        while (!events.contains("success") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // onStart is posted to the main thread while the work may already run, so only
        // start-before-success is fixed.
        assertEquals(3, events.size());
        assertEquals("success", events.get(2));
        assertTrue(events.containsAll(List.of("start", "work page")));
        // The work ran off the main thread, while onSuccess ran on the main looper's own thread.
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }

    @Test
    public void aRunThatThrowsReportsCancelled() {
        final List<String> events = new ArrayList<>();
        new BackgroundTask<String>(RuntimeEnvironment.getApplication()) {
            @Override
            protected Void processInBackground(String... params) {
                throw new IllegalStateException(params[0]);
            }

            @Override
            protected void onCancelled() {
                events.add("cancelled");
            }

            @Override
            protected void onSuccess() {
                events.add("success");
            }
        }.execute("page");
        // AppFlow.settle gives the worker and the callback it posts time to finish before the
        // check.
        AppFlow.settle(500);
        // Exactly one event: the exception thrown by processInBackground leads to onCancelled, and
        // onSuccess is never called.
        assertEquals(List.of("cancelled"), events);
    }
}
