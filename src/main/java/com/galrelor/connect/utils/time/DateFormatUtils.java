package com.galrelor.connect.utils.time;

import java.util.Locale;

/**
 * ISO 8601 formats of the API, for example "2015-05-01T10:30:00" and "2015-05-01T10:30:00-07:00"
 * ("Z" for UTC).
 */
public class DateFormatUtils {

    public static final FastDateFormat ISO_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public static final FastDateFormat ISO_DATETIME_TIME_ZONE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
}
