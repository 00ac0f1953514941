/*
 * Steps through the app's navigation in tests. next drains the main looper, takes the intent the
 * last activity started, checks that it names the expected class, builds that activity with the
 * same intent and drains the looper again. settle keeps draining the looper for a fixed time so
 * that results posted back by background threads are run.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Test helper: follows the app's own navigation, starting the activity that the last one
 * started, with the intent it was given, and letting the main looper run.
 */
public final class AppFlow {

    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Drained first so that navigation already posted, but not yet run, has called
        // startActivity.
        idle();
        // This takes the intent off the shadow's queue, so the next call to next sees the activity
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent fails too, and the message then ends in "got null".
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is queued on the main looper, waiting briefly for background work to post back. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (network calls, tasks) finish and their results reach the main looper. */
    public static void settle(long millis) {
        // Example: settle(200) sleeps about ten times for 20 ms, draining the looper before each
        // sleep, and the final idle runs what was posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and skips the final idle; catching the
                // exception clears the thread's interrupt flag.
                return;
            }
        }
        idle();
    }

    private AppFlow() {
    }
}
