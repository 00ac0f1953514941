/*
 * Checks through reflection that each injection factory's get() puts the values its providers
 * return into a fresh object, and that the executor from ScheduledExecutorFactory runs scheduled
 * work on a thread other than the caller's. Robolectric supplies the application Context that the
 * factories pass on. The field helper reads the private fields the built objects keep.
 */
package exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.injection.CoreFactory;
import app.injection.ManagerFactory;
import app.injection.Repository;
import app.injection.Service2;
import provider.ContextStringIntFactory;
import provider.ContextStringIntHolder;
import store.Store;

/** The injection factories (CoreFactory, ManagerFactory, ContextStringIntFactory) and the executor factory. */
@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    /** The objects built keep their parts in private fields only. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass makes this throw NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void eachGetBuildsANewObjectFromItsProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two separate anonymous instances let assertSame tell which provider filled which field.
        Store first = new Store() { };
        Store second = new Store() { };
        CoreFactory core = CoreFactory.create(() -> context, () -> first, () -> second);
        Service2 service = core.get();
        assertSame(context, field(service, "context"));
        assertSame(first, field(service, "first"));
        assertSame(second, field(service, "second"));
        // A second get() must give a different Service2, so core builds a new one on every call.
        assertNotSame(service, core.get());

        Repository repository = ManagerFactory.create(() -> context, core).get();
        assertSame(context, field(repository, "context"));
        // Only the class is compared, because the repository gets its service from core.get(),
        // which builds a new object each time.
        assertEquals(Service2.class, field(repository, "service").getClass());

        AtomicInteger count = new AtomicInteger();
        ContextStringIntFactory holders = ContextStringIntFactory.create(() -> context, () -> "reader", count::incrementAndGet);
        // The int provider counts its calls: this get() makes it 1 and the next makes it 2, so
        // number being 2 shows the provider runs on every get().
        holders.get();
        ContextStringIntHolder holder = holders.get();
        assertSame(context, field(holder, "context"));
        assertEquals("reader", field(holder, "value"));
        assertEquals(2, field(holder, "number"));
    }

    @Test
    public void theExecutorRunsAScheduledTask() throws Exception {
        ScheduledExecutorService executor = new ScheduledExecutorFactory().create();
        try {
            ScheduledFuture<String> task = executor.schedule(() -> Thread.currentThread().getName(), 20, TimeUnit.MILLISECONDS);
            // get waits at most 5 seconds, then throws TimeoutException and fails the test.
            assertNotSame(Thread.currentThread().getName(), task.get(5, TimeUnit.SECONDS));
        } finally {
            // Kept in finally so the executor's thread is shut down even when the assertion fails.
            executor.shutdownNow();
        }
    }
}
