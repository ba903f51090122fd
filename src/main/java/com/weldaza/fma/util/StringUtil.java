package com.weldaza.fma.util;

/**
 * String helpers.
 */
public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** The value with its first character in upper case; null and "" are returned as they are. */
    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return value;
        }
        // Only the first char changes; the rest is kept exactly.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /** The values joined with the separator between them, e.g. {"a", "b"} and " - " give "a - b". */
    public static String join(String[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        // An empty array gives ""; a null element is appended as "null"; a null array throws
        // NullPointerException.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
