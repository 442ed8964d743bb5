package app.gsonconverter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import h.c0;

import j.e_2;

import java.io.IOException;

final class GsonResponseBodyConverter<T> implements e_2<c0, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T a(c0 value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.b());
        // The value is closed in finally, so it is released whether the adapter returns or throws.
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
