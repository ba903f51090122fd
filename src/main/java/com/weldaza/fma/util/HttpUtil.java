/*
 * Supplies HTTP constants, a device name, chunked debug logging for long text, and a User-Agent
 * string built once from app and device details and cached in a static field.
 */
package com.weldaza.fma.util;

import android.os.Build;

import com.weldaza.fma.Application;

import java.util.Locale;

import timber.log.Timber;

/**
 * Utility class for common HTTP helpers
 */
public class HttpUtil {
    public static final int HTTP_OK = 200;

    public static final String UTF_8 = "UTF-8";

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String USER_AGENT;

    private static final int MAX_LENGTH = 4000;

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it (case-sensitive). Maker
        // abc with model "abc 10" uses "abc 10", and with model "z5" uses "abc z5".
        if (model.startsWith(manufacturer)) {
            return StringUtil.capitalize(model);
        } else {
            return StringUtil.capitalize(manufacturer) + " " + model;
        }
    }

    public static void logBigString(String text) {
        String remainder = text;
        if (text != null) {
            // Splits text into 4000-character pieces so each fits one log call: 9000 characters
            // log as 4000, 4000 and 1000.
            while(remainder.length() > MAX_LENGTH) {
                Timber.d(remainder.substring(0, MAX_LENGTH));
                remainder = remainder.substring(MAX_LENGTH);
            }
        }
        Timber.d(remainder);
    }

    public static String getUserAgent() {
        // Built on the first call and reused after. appName is the third dot-separated segment of
        // the package name, so a name with fewer than three segments throws.
        if (USER_AGENT == null) {
            String appName = Application.PACKAGE_NAME.split("\\.")[2];
            String appVersion = String.format(Locale.US, "%1$s Build %2$d", Application.APP_VERSION, Application.APP_VERSION_NUMBER);
            String androidVersion = Build.VERSION.RELEASE;
            String userLang = Application.LOCALE;
            String deviceModel = getDeviceName();
            String USER_AGENT_TEMPLATE = "%s/%s (Linux; Android %s; %s; %s) Mobile FMA";

            USER_AGENT = String.format(USER_AGENT_TEMPLATE, appName, appVersion, androidVersion, userLang, deviceModel);
        }
        return USER_AGENT;
    }
}
