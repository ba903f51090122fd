/*
 * Converts loosely typed org.json values into Java arrays, lists, primitives, model objects and
 * dates, falling back to defaults rather than throwing. Each opt*Array(Object) takes either a
 * JSONArray, converted element by element, or a single scalar wrapped as a one-element array, and
 * returns null for null. Model lists are built through a ModelFactory, dropping entries it maps to
 * null. The throwExceptionIfError methods check a parsed server response and raise
 * ApplicationException for a missing body, a non-JSON value or a "result" flag that reads true.
 */
package com.weldaza.fma.util;

import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.server.api.json.factories.ModelFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 *  Handles some common JSON operations
 */
public class JsonUtil {

    private static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String UNEXPECTED_SERVER_RESPONSE = "Unexpected server response";
    /**
     * Every formatter from createSimpleDateFormat uses this zone, so server times are read as UTC
     * rather than in the device zone.
     */
    private static final TimeZone UTC_TIME_ZONE;

    static {
        UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    }

    public static int[] optIntArray(Object o) {
        int[] values = null;
        if (o instanceof JSONArray) {
            values = optIntArray((JSONArray) o);
        } else if (o != null) {
            // A scalar goes through getIntValue, so "7" gives {7} and an unparsable "x" gives {0}.
            // Null input returns null rather than an empty array.
            int value = getIntValue(o, 0);
            values = new int[] {value};
        }
        return values;
    }

    public static int[] optIntArray(JSONArray jsonArray) {
        int[] values = null;
        if (jsonArray != null) {
            int len = jsonArray.length();
            values = new int[len];
            for (int i=0; i < len; i++) {
                // optInt yields 0 for elements that are missing or not convertible to a number.
                values[i] = jsonArray.optInt(i);
            }
        }
        return values;
    }

    public static long[] optLongArray(Object o) {
        long[] values = null;
        if (o instanceof JSONArray) {
            values = optLongArray((JSONArray) o);
        } else if (o != null) {
            long value = getLongValue(o, 0);
            values = new long[] {value};
        }
        return values;
    }

    public static long[] optLongArray(JSONArray jsonArray) {
        long[] values = null;
        if (jsonArray != null) {
            int len = jsonArray.length();
            values = new long[len];
            for (int i=0; i < len; i++) {
                values[i] = jsonArray.optLong(i);
            }
        }
        return values;
    }

    public static double[] optDoubleArray(Object o) {
        double[] values = null;
        if (o instanceof JSONArray) {
            values = optDoubleArray((JSONArray) o);
        } else if (o != null) {
            // The scalar fallback is NaN, matching optDouble's default for array elements, so a
            // bad value shows as NaN rather than 0.
            double value = getDoubleValue(o, Double.NaN);
            values = new double[] {value};
        }
        return values;
    }

    public static double[] optDoubleArray(JSONArray jsonArray) {
        double[] values = null;
        if (jsonArray != null) {
            int len = jsonArray.length();
            values = new double[len];
            for (int i=0; i < len; i++) {
                values[i] = jsonArray.optDouble(i);
            }
        }
        return values;
    }

    public static String[] optStringArray(Object o) {
        String[] values = null;
        if (o instanceof JSONArray) {
            values = optStringArray((JSONArray) o);
        } else if (o != null) {
            // Any non-array object becomes its toString form: the Integer 5 becomes {"5"}.
            String value = o.toString();
            if (value != null) {
                values = new String[] {value};
            }
        }
        return values;
    }

    public static List<String> optStringArrayAsList(Object o) {
        String[] strings = optStringArray(o);
        // Unlike optStringArray, this never returns null; null input yields an empty list.
        List<String> values = new ArrayList<String>();
        if (strings != null) {
            for (String value : strings) {
                values.add(value);
            }
        }
        return values;
    }

    public static String[] optStringArray(JSONArray jsonArray) {
        String[] values = null;
        if (jsonArray != null) {
            int len = jsonArray.length();
            values = new String[len];
            for (int i=0; i < len; i++) {
                values[i] = jsonArray.optString(i);
            }
        }
        return values;
    }

    public static <T> List<T> optModelObjectList(Object object, ModelFactory<T> factory) {
        List<T> modelObjects = null;
        if (object instanceof JSONArray) {
            modelObjects = optModelObjectList((JSONArray) object, factory);
        } else {
            // A single JSONObject is treated as a one-element list
            modelObjects = new ArrayList<T>();
            // Non-object input, including null, leaves the list empty.
            if(object instanceof JSONObject) {
                T modelObject = factory.create((JSONObject)object);
                if (modelObject != null) {
                    modelObjects.add(modelObject);
                }
            }
        }
        return modelObjects;
    }

    public static <T> List<T> optModelObjectList(JSONArray jsonArray, ModelFactory<T> factory) {
        List<T> modelObjects = new ArrayList<T>();
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i=0; i < len; i++) {
                // Elements that are not JSON objects are skipped, and so are objects the factory
                // maps to null, so the list can be shorter than the array.
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    T modelObject = factory.create(jsonObject);
                    if (modelObject != null) {
                        modelObjects.add(modelObject);
                    }
                }
            }
        }
        return modelObjects;
    }

    public static <T> T optModelObject(JSONObject jsonObject, ModelFactory<T> factory) {
        T modelObject = null;
        if (jsonObject != null) {
            modelObject = factory.create(jsonObject);
        }
        return modelObject;
    }

    public static String optStringOrNull(JSONObject jsonObject, String key) {
        String value = null;
        // isNull is true both for a missing key and for an explicit JSON null, so both return
        // null. jsonObject itself must be non-null.
        if (!jsonObject.isNull(key)) {
            value = jsonObject.optString(key);
        }
        return value;
    }

    public static boolean optBoolean(JSONObject jsonObject, String key) {
        return optBoolean(jsonObject, key, false);
    }

    public static boolean optBoolean(JSONObject json, String key, boolean fallback) {
        Object o = json.opt(key);
        return getBooleanValue(o, fallback);
    }

    public static boolean getBooleanValue(Object o, boolean fallback) {
        boolean b = fallback;
        if (o != null) {
            // False is checked first: Boolean.FALSE, "false" in any case, "0", or a Number whose
            // intValue is 0, so 0.7 counts as false.
            if (o.equals(Boolean.FALSE) || (o instanceof String && (((String)o).equalsIgnoreCase("false") || ((String)o).equals("0"))) || (o instanceof Number && ((Number)o).intValue() == 0)) {
                b = false;
            } else if (o.equals(Boolean.TRUE) || (o instanceof String && (((String)o).equalsIgnoreCase("true") || ((String)o).equals("1"))) || (o instanceof Number && ((Number)o).intValue() == 1)) {
                // The true case mirrors the false case, so 1.5 counts as true. Anything else, such
                // as "yes" or 2, keeps the fallback.
                b = true;
            }
        }
        return b;
    }

    public static double getDoubleValue(Object o, double fallback) {
        double d;
        try {
            if (o instanceof Number) {
                d = ((Number) o).doubleValue();
            } else {
                // Non-Number values are cast to String and parsed. Null, a non-String
                // (ClassCastException) and unparsable text all land in the catch and return the
                // fallback.
                d = Double.parseDouble((String) o);
            }
        } catch (Exception e) {
            d = fallback;
        }
        return d;
    }

    public static long getLongValue(Object o, long fallback) {
        long d;
        try {
            if (o instanceof Number) {
                d = ((Number) o).longValue();
            } else {
                d = Long.parseLong((String) o);
            }
        } catch (Exception e) {
            d = fallback;
        }
        return d;
    }

    public static int getIntValue(Object o, int fallback) {
        int d;
        try {
            if (o instanceof Number) {
                // Numbers narrow through intValue, so 3.9 gives 3 and a long outside int range
                // wraps. Text like "3.5" fails parseInt and returns the fallback.
                d = ((Number) o).intValue();
            } else {
                d = Integer.parseInt((String) o);
            }
        } catch (Exception e) {
            d = fallback;
        }
        return d;
    }

    public static Date optDate(long timestamp) {
        Date date = null;
        try {
            // Treats the value as milliseconds since the epoch.
            date = new Date(timestamp);
        } catch (Exception e) {
            Timber.e("Error while parsing timestamp: " + timestamp + ", exception " + e.getMessage());
        }
        return date;
    }

    /**
     * Parses a timestamp with this date format yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public static Date optDate(String formattedDate) {
        Date date = null;
        if (formattedDate != null) {
            SimpleDateFormat sdf = createSimpleDateFormat();
            try {
                // The trailing 'Z' is matched as literal text, not as a zone, and the time is read
                // in UTC. Failure is logged and returns null.
                date = sdf.parse(formattedDate);
            } catch (ParseException e) {
                Timber.e(e, "Error while formatting date field: " + formattedDate);
            }
        }
        return date;
    }

    protected static SimpleDateFormat createSimpleDateFormat() {
        // Each call builds a new SimpleDateFormat because the class keeps mutable parsing state,
        // so concurrent callers never share one instance.
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATE_TIME_FORMAT);
        sdf.setTimeZone(UTC_TIME_ZONE);
        return sdf;
    }

    public static void throwExceptionIfError(JSONObject jsonObject) throws ApplicationException {
        boolean shouldThrowException = false;
        String errorCode = null, errorMessage = null;

        if (jsonObject == null) {
            shouldThrowException = true;
            errorCode = "FMA.UnexpectedServerResponse";
            errorMessage = UNEXPECTED_SERVER_RESPONSE;
        } else if (jsonObject.has("result") && JsonUtil.optBoolean(jsonObject, "result") ) {
            // Reached when "result" is present and reads true under getBooleanValue's rules (true,
            // "true", "1" or 1). The exception carries the "message" field or null; a missing or
            // false "result" passes.
            shouldThrowException = true;
            errorCode = "FMA.UnexpectedServerResponse";
            errorMessage = JsonUtil.optStringOrNull(jsonObject, "message");
        }

        if (shouldThrowException) {
            throw new ApplicationException(null, errorCode, errorMessage);
        }
    }

    /**
     * Check if Object is valid JSONObject or JSONArray
     * @param jsonObject
     * @throws ApplicationException
     */
    public static void throwExceptionIfError(Object jsonObject) throws ApplicationException {
        if (jsonObject instanceof JSONObject) {
            throwExceptionIfError((JSONObject) jsonObject);
        } else if (!(jsonObject instanceof JSONArray)){
            // JSONArray responses pass without inspection. Null or any other type throws the
            // generic unexpected-response error.
            throw new ApplicationException(null, "FMA.UnexpectedServerResponse", UNEXPECTED_SERVER_RESPONSE);
        }
    }
}
