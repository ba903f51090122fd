package com.weldaza.fma.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Reads the app settings from the classpath resource /fma.properties, loaded once on first use.
 * A JVM system property with the same key wins over the file, so a test or the start command can
 * point the app elsewhere without editing the file. ${key} in a value stands for the value of key.
 */
public class PropertiesUtils {

    private static final String PROPERTIES_RESOURCE = "/fma.properties";

    /**
     * Group 1 is the referenced key; a key cannot contain '}'.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static Properties properties;

    /**
     * Synchronized so concurrent first calls load the file only once.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            InputStream in = PropertiesUtils.class.getResourceAsStream(PROPERTIES_RESOURCE);
            if (in != null) {
                try {
                    loaded.load(in);
                } catch (IOException e) {
                    Timber.e(e, "Could not read " + PROPERTIES_RESOURCE);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                Timber.e(PROPERTIES_RESOURCE + " not found on the classpath");
            }
            // Cached even when empty, so a missing or unreadable file is not retried and every key
            // falls back to its default.
            properties = loaded;
        }
        return properties;
    }

    /**
     * Returns the value for the key, or null when neither a system property nor the file has it.
     */
    public static String getStringProperty(String key) {
        return getStringProperty(key, null);
    }

    /**
     * The default is returned as it is, without ${key} expansion.
     */
    public static String getStringProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = getProperties().getProperty(key);
        }
        if (value == null) {
            return defaultValue;
        }
        // The value is trimmed before references are expanded.
        Matcher reference = REFERENCE.matcher(value.trim());
        StringBuffer resolved = new StringBuffer();
        while (reference.find()) {
            reference.appendReplacement(resolved, Matcher.quoteReplacement(getStringProperty(reference.group(1), "")));
        }
        reference.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * A missing key reads as false; any value other than "true" (in any case) is false.
     */
    public static boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key);
        // parseBoolean ignores case: "TRUE" is true, "yes" and "" are false; only a missing key
        // gives the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static float getFloatProperty(String key, float defaultValue) {
        String value = getStringProperty(key);
        // An empty value also gives the default; text that is not a number throws
        // NumberFormatException.
        return value != null && !value.isEmpty() ? Float.parseFloat(value) : defaultValue;
    }
}
