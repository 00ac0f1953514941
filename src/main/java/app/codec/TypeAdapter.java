package app.codec;

import java.io.IOException;

import json.bind.BufferWriter;
import app.stream.TokenReader;
import app.stream.TokenType;
import app.stream.TokenWriter;

public abstract class TypeAdapter<T> {

    public abstract void write(TokenWriter out, T value) throws IOException;

    public abstract T read(TokenReader in) throws IOException;

    /**
     * Writes into an in-memory buffer rather than a stream, and rethrows any IOException as
     * JsonWriteException so callers need not catch it.
     */
    public final JsonValue toJson(T value) {
        try {
            BufferWriter buffer = new BufferWriter();
            write(buffer, value);
            return buffer.toJsonValue();
        } catch (IOException e) {
            throw new JsonWriteException(e);
        }
    }

    /**
     * The returned adapter handles JSON null itself, so this adapter never receives a null value
     * or a NULL token.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public T read(TokenReader in) throws IOException {
                if (in.peek() == TokenType.NULL) {
                    in.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(in);
            }

            @Override
            public void write(TokenWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                TypeAdapter.this.write(out, value);
            }
        };
    }
}
