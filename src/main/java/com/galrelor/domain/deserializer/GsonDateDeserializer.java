package com.galrelor.domain.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the API's ISO 8601 dates: "2015-05-01T10:30:00", with an optional fraction of a second and
 * an optional zone ("Z" or "-07:00"), or a bare "2015-05-01". Values without a zone are local time.
 */
public class GsonDateDeserializer implements JsonDeserializer<Date> {

    /**
     * Most specific first; the end-of-text check below lets a pattern accept only input it covers
     * whole.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return parseDate(json.getAsString());
        } catch (ParseException e) {
            // Wrapping the exception makes Gson report a bad date as a parse error.
            throw new JsonParseException(e);
        }
    }

    /**
     * The whole text must match one of the formats, or ParseException is thrown.
     */
    public static Date parseDate(String value) throws ParseException {
        // The fraction of a second is dropped, since servers send from one to seven digits.
        String text = value.trim().replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        for (String pattern : PATTERNS) {
            // A new formatter for each call, since SimpleDateFormat is not thread-safe; Locale.US
            // keeps parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so "2015-02-30" fails instead of rolling over into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // parse stops at the first character it cannot match, so without the length check
            // "2015-05-01Tjunk" would be accepted by "yyyy-MM-dd".
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + value, 0);
    }
}
