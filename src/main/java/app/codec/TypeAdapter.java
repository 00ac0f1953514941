/*
 * Declares a converter between T values and JSON: subclasses supply streaming read and write,
 * toJson reuses write to build a JSON tree in memory, and nullSafe wraps an adapter so JSON nulls
 * pass through without reaching it.
 */
package app.codec;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public abstract class TypeAdapter<T> {

    public abstract void write(JsonWriter out, T value) throws IOException;

    public abstract T read(JsonReader in) throws IOException;

    /**
     * Writes into an in-memory buffer rather than a stream, and rethrows any IOException as
     * JsonIOException so callers need not catch it.
     */
    public final JsonElement toJson(T value) {
        try {
            JsonTreeWriter buffer = new JsonTreeWriter();
            write(buffer, value);
            return buffer.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * Returns a new wrapper on each call. It handles null on both sides itself, so the wrapped
     * read and write only see non-null input, and a JSON null token is consumed before null is
     * returned.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(in);
            }

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                TypeAdapter.this.write(out, value);
            }
        };
    }
}
