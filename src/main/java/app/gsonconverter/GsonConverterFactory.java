package app.gsonconverter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import h.a0;
import h.c0;

import j.e_2;
import j.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A converter factory which uses Gson for JSON.
 */
public final class GsonConverterFactory extends e_2.a {

    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static GsonConverterFactory create() {
        // Uses a Gson with default settings. Use createWithGson to supply custom adapters or
        // options.
        return createWithGson(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static GsonConverterFactory createWithGson(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    /**
     * A null Gson is rejected here, so every converter built later can rely on a non-null
     * instance.
     */
    private GsonConverterFactory(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public e_2<?, a0> a(Type type, Annotation[] parameterAnnotations,
                                                            Annotation[] methodAnnotations, m retrofit) {
        // The adapter for the target type comes from this factory's Gson, so its registered
        // adapters and settings apply in both directions.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.b(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public e_2<c0, ?> b(Type type, Annotation[] annotations, m retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.b(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
