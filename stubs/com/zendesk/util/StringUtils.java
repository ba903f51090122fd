// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): string
// helpers, including the comma separated lists that RequestStorage stores.
package com.zendesk.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return !hasLength(value);
    }

    /** True when the value has at least one character that is not white space. */
    public static boolean hasLength(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static List<String> fromCsv(String csv) {
        List<String> values = new ArrayList<>();
        if (hasLength(csv)) {
            values.addAll(Arrays.asList(csv.split(",")));
        }
        return values;
    }

    public static String toCsvString(List<String> values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }
}
