/*
 * Tests TypeAdapter's toJson and nullSafe through a small title adapter, and tests TaggedLogger's
 * tag prefix and level check against Robolectric's ShadowLog. TitleAdapter reads and writes an
 * object with a single key. Its nullSafe wrapper maps JSON null to Java null in both directions
 * without calling TitleAdapter.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.gson.JsonNull;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.logging.TaggedLogger;

/** The JSON codec base (TypeAdapter) and the tag-prefixing logger (TaggedLogger). */
@RunWith(RobolectricTestRunner.class)
public class CodecLoggingTest {

    /** Writes a page title as {"title": ...}. */
    private static final class TitleAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.beginObject().name("title").value(value).endObject();
        }

        @Override
        public String read(JsonReader in) throws IOException {
            in.beginObject();
            // The key name is skipped without being checked, so the value of any single key is
            // read as the title.
            in.nextName();
            String title = in.nextString();
            in.endObject();
            return title;
        }
    }

    @Test
    public void toJsonBuildsTheTreeAndNullSafeHandlesNull() throws IOException {
        TypeAdapter<String> adapter = new TitleAdapter();
        assertEquals("{\"title\":\"Saved page\"}", adapter.toJson("Saved page").toString());

        TypeAdapter<String> nullSafe = adapter.nullSafe();
        // toJson(null) on the wrapper yields JsonNull rather than calling write with null.
        assertEquals(JsonNull.INSTANCE, nullSafe.toJson(null));
        assertNull(nullSafe.read(new JsonReader(new StringReader("null"))));
        assertEquals("Saved page", nullSafe.read(new JsonReader(new StringReader("{\"title\":\"Saved page\"}"))));
    }

    @Test
    public void loggerPrefixesItsTagsAndKeepsToTheTagsLevel() {
        // Sets the Sync tag's threshold to INFO, so DEBUG is filtered out while INFO and higher
        // pass.
        ShadowLog.setLoggable("Sync", Log.INFO);
        // The extra tags a and b come out as the prefix "[a,b] " on every message logged under
        // Sync.
        TaggedLogger logger = new TaggedLogger("Sync", "a", "b");
        assertFalse(logger.isLoggable(Log.DEBUG));
        assertTrue(logger.isLoggable(Log.INFO));

        logger.debug("hidden %d", 1);
        logger.info("saved %d of %d", 2, 3);
        // The text comes out unchanged, so with no arguments the lone % is not read as a format
        // specifier; formatting "100% done" would throw.
        logger.warn("100% done");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Sync");
        // Two items only, because the debug call was dropped by the level check.
        assertEquals(2, logs.size());
        assertEquals("[a,b] saved 2 of 3", logs.get(0).msg);
        assertEquals("[a,b] 100% done", logs.get(1).msg);
    }
}
