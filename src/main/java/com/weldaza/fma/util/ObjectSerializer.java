package com.weldaza.fma.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable objects into strings for SharedPreferences and back: Java serialization,
 * Base64 encoded.
 */
public class ObjectSerializer {

    /** The object as a string, or null for a null object. */
    public static String serialize(Serializable object) throws IOException {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so everything it buffered is in bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // NO_WRAP keeps the string on one line; deserialize decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The object a serialize call made the string from, or null for a null or empty string. */
    public static Object deserialize(String value) throws IOException, ClassNotFoundException {
        if (value == null || value.length() == 0) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a serialized object", e);
        }
        // A class changed incompatibly or removed since the string was written makes readObject
        // throw.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
