package app.gsonconverter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import h.a0;
import h.u;

import j.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements e_2<T, a0> {
    private static final u mediaType = u.b("application/json; charset=UTF-8");
    private static final Charset charset = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public a0 a(T value) throws IOException {
        i.c_2 buffer = new i.c_2();
        // Encodes as UTF-8 to match the charset declared in mediaType.
        Writer writer = new OutputStreamWriter(buffer.c0(), charset);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the writer chain into buffer. Reading buffer before this could miss
        // output still held by the writer.
        jsonWriter.close();
        return a0.d(mediaType, buffer.l0());
    }
}
