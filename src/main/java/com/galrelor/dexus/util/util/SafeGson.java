package com.galrelor.dexus.util.util;

import com.galrelor.domain.deserializer.GsonDateDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

import timber.log.Timber;

/**
 * Shared Gson that reads and writes dates in the API's ISO 8601 form and never throws on bad JSON:
 * text that cannot be read as the class gives null.
 */
public class SafeGson {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonDateDeserializer())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            .create();

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            Timber.e(e, "Could not parse JSON as " + clazz.getSimpleName());
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
