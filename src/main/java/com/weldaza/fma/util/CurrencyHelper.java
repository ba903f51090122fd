package com.weldaza.fma.util;

import android.util.SparseArray;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Builds currency formatters from a locale code and, optionally, a backend currency id that
 * overrides the symbol.
 */
public class CurrencyHelper {

    /**
     * One Locale per country code, built once from the available locales; the key is the upper
     * case code Locale.getCountry returns.
     */
    private static final Map<String, Locale> COUNTRY_TO_LOCALE_MAP;
    private static final SparseArray<String> MBO_USE_REGION_CURRENCY_LOCALE_MAP;

    static {
        COUNTRY_TO_LOCALE_MAP = new HashMap<String, Locale>();
        Locale[] locales = Locale.getAvailableLocales();
        String currentLanguage = Locale.getDefault().getLanguage();
        Timber.d("Current Language: " + currentLanguage);

        // The first locale seen for a country is kept unless a later one uses the current
        // language, which then replaces it.
        for (Locale l : locales) {
            Locale mLocale = COUNTRY_TO_LOCALE_MAP.get(l.getCountry());
            // because there could be multiple Locale for one country, we add locale for current language
            if(mLocale == null || (mLocale != null && currentLanguage.equals(l.getLanguage()))) {
                COUNTRY_TO_LOCALE_MAP.put(l.getCountry(), l);
            }
        }
        MBO_USE_REGION_CURRENCY_LOCALE_MAP = createRegionLocaleMap();
    }

    /**
     * Maps backend currency ids to the symbol text shown, trailing space included. Several ids
     * share a symbol and some map to an empty string.
     */
    private static SparseArray<String> createRegionLocaleMap() {
        final SparseArray<String> map = new SparseArray<String>();

        map.put(1, "\u20ac");
        map.put(2, "AED ");
        map.put(3, "L.L ");
        map.put(4, "RM ");
        map.put(5, "RMB ");
        map.put(6, "U");
        map.put(7, "AWG ");
        map.put(8, "\u20aa");
        map.put(9, "\u00a5");
        map.put(10, "QR ");
        map.put(11, "\u20a9");
        map.put(12, "$Bs. ");
        map.put(13, "\u0e3f");
        map.put(14, "L.E ");
        map.put(15, "kr ");
        map.put(16, "\u20b1");
        map.put(17, "$");
        map.put(18, "Rs. ");
        map.put(19, "$");
        map.put(20, "BD ");
        map.put(21, "JD ");
        map.put(22, "KD ");
        map.put(23, "$b ");
        map.put(24, "TWD ");
        map.put(25, "E ");
        map.put(26, "BAM ");
        map.put(27, "K\u010d ");
        map.put(32, "MB ");
        map.put(33, "P. ");
        map.put(34, "py6 ");
        
        //NOTE: MBO extended ID currency
        map.put(30, "TestB");
        map.put(31, "TestA");
        map.put(28, "TestC");
        map.put(29, "TestC");
        map.put(38, "RUB ");
        map.put(40, "$ ");
        map.put(41, "$");
        map.put(42, "$");
        map.put(43, "$");
    	map.put(44, "\u20a6");
        map.put(46, "\u20a6 ");
        map.put(47, "\u20a6 ");
        map.put(48, "AWG");
        map.put(49, "");
        map.put(51, "CHF ");
        map.put(52, "R ");
        map.put(53, "NOK "); 
        map.put(54, "\u062f.\u0645. ");
        map.put(55, "MAD ");	
        map.put(56, "");
        map.put(57, "USD $");
        map.put(59, "US$");
        map.put(60, "Q ");
        map.put(61, "Rp. ");
        map.put(62, "");
        map.put(63, "");
        map.put(64, "");
        map.put(65, "");
        map.put(66, "KSh ");
        map.put(67, "IDR ");
        map.put(68, "IDR ");
        map.put(69, "KSh ");
        map.put(70, "KES ");
    	map.put(71, "\u0433\u0440\u043d ");
        map.put(72, "\u0433\u0440\u043d ");
        map.put(73, "$");
        map.put(74, "$");
        map.put(75, "P ");
        map.put(76, "P ");
        map.put(77, "S/ ");
        map.put(78, "S/.");
        map.put(79, "S/.");
        map.put(80, "Mex $");
        map.put(81, "S$");
        map.put(82, "S$");
        map.put(83, "S");
        map.put(84, "\u20a1");
        map.put(85, "AED ");
        map.put(86, "CHF ");
        map.put(87, "CHF ");
        map.put(88, "\u0442\u0433.");
        map.put(89, "CHF ");
        map.put(90, "$");
        map.put(91, "\u20ba");
        map.put(92, "\u20a4");
        map.put(93, "\u20ac");
        map.put(94, "SGD");
        map.put(95, "SR ");
        map.put(96, "SR ");
        map.put(97, "\u20ab");
        map.put(98, "\u20ab");
        map.put(99, "\u20ab ");
        map.put(100, "\u20ab ");
        map.put(101, "Rs. ");
        map.put(102, "HK$ ");
        map.put(103, "HK ");
        map.put(104, "HK ");
        map.put(105, "HK ");
        map.put(106, "US ");
        map.put(107, "US$");
        map.put(108, "NT$");
        map.put(109, "HK$");
        map.put(110, "SG$");
    	map.put(111, "SG$");
        map.put(112, "CHF "); 
        map.put(113, "\u00a3");
        map.put(114, "TL ");
        map.put(115, "KSh "); 
        map.put(116, "\u20a6");
        map.put(117, "Bs. ");
        map.put(118, "Bs. ");
        map.put(119, "Bs. ");
        map.put(120, "Bs. ");
        map.put(121, "Bs. ");
        map.put(122, "\u0631.\u0639.");
    	map.put(123, "F. ");
        map.put(124, "F. ");
        map.put(125, "F. ");
        map.put(126, "HK$ ");
        map.put(127, "\u2588 ");
        map.put(128, "\u0564\u0580 ");
        map.put(129, "\u0564\u0580 ");
        map.put(130, "\u0564\u0580 ");
        map.put(131, "GH\u20b5 ");
        map.put(132, "RM ");
        map.put(133, "RM ");
        map.put(134, "RM ");
        map.put(135, "din "); // Dinara
        map.put(136, "RWF ");
        map.put(137, "GH\u20b5 ");
        map.put(138, "EGP ");
        map.put(139, "LBP ");
        map.put(140, "NOK ");
        map.put(141, "Rp ");
        map.put(142, "Kz ");
        map.put(143, "Kz ");
        map.put(144, "BD ");
        map.put(145, "Col$ ");
        map.put(146, "NOK ");

        return map;
    }

    /**
     * Attempt to return a Locale from the provided ISO country code. Will return null if no Locale is found.
     * @param country code example: "us"
     * @return Locale
     */
    public static Locale getLocaleFromCountry(String country) {
        // Returns null when the country is not in the map, including lower case codes.
        return COUNTRY_TO_LOCALE_MAP.get(country);
    }

    /**
     * Return a NumberFormat for the localization properties provided. Try both MBP and MBO options before returning System Default options.
     * @param studioLocale Locale string example: "en-us"
     * @param mboCurrencyID Currency ID for MBO backend
     * @return NumberFormat for the currency.
     */
    public static NumberFormat getFormatter(String studioLocale, Integer mboCurrencyID) {
        // The locale only supplies the number layout; a positive currency id then replaces the
        // symbol.
        NumberFormat formatter = getFormatterFromLocaleCode(studioLocale);
        if (mboCurrencyID != null && mboCurrencyID > 0) {
            formatter = getFormatterFromMBOCurrencyID(formatter, mboCurrencyID);
        }

        return formatter;
    }

    /**
     * Attempt to return a NumberFormat for the given locale.
     * @param localeCode example: "en-us"
     * @return NumberFormat for the locale code, or getCurrencyInstance(). Some locales will return USD currency even though the locale is from
     *         another country (U.K. en-uk returns $)
     */
    public static NumberFormat getFormatterFromLocaleCode(String localeCode) {
        Timber.d("localeCode: " + localeCode);
        String[] localeRepresentation = null;
        if (localeCode != null) {
            // Only "language-country" with two or more parts builds a locale; a null code or one
            // part falls back to the default currency instance.
            localeRepresentation = localeCode.split("-");
        }
        Locale loc = null;
        if (localeRepresentation != null && localeRepresentation.length > 1) {
            loc = new Locale(localeRepresentation[0], localeRepresentation[1]);
        }
        return (loc == null) ? NumberFormat.getCurrencyInstance() : NumberFormat.getCurrencyInstance(loc);
    }

    /**
     * Attempt to return a NumberFormat for the given country code.
     * @param countryCode example: "us"
     * @return NumberFormat for the country code, or null if getting the currency failed (Some countries will return USD currency even though the
     *         locale is not US)
     */
    public static NumberFormat getFormatterFromCountryCode(String countryCode) {
        NumberFormat format = null;
        Timber.d("Country Code: " + countryCode);
        Timber.d("Locale: " + CurrencyHelper.getLocaleFromCountry(countryCode));
        if (countryCode != null) {
            Locale loc = CurrencyHelper.getLocaleFromCountry(countryCode);
            if (loc != null) {
                format = NumberFormat.getCurrencyInstance(loc);
            }
        }
        return format;
    }

    /**
     * Return a NumberFormat for the MBO Currency ID. Use the current formatter to get the country format properties.
     * @param currentFormatter A NumberFormat object that contains information for the desired country
     * @param mboCurrencyID CurrencyID to use for matching the symbol
     * @return NumberFormat for the currency, with an empty currency symbol if a match for the CurrencyID was not found.
     */
    public static NumberFormat getFormatterFromMBOCurrencyID(NumberFormat currentFormatter, Integer mboCurrencyID) {
        // SparseArray returns null for an unknown id; the null is then turned into an empty
        // symbol.
        String mboCurrencySymbol = MBO_USE_REGION_CURRENCY_LOCALE_MAP.get(mboCurrencyID);
        if (currentFormatter == null) {
            currentFormatter = NumberFormat.getCurrencyInstance();
        }
        if (mboCurrencySymbol == null) {
            mboCurrencySymbol = "";
        }
        // Custom and return
        DecimalFormat df = (DecimalFormat) currentFormatter;
        // Symbols are copied from the formatter, so the decimal and grouping separators come from
        // the formatter's locale, not from the device.
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setCurrencySymbol(mboCurrencySymbol);
        // Changes and returns the same formatter object that was passed in.
        df.setDecimalFormatSymbols(dfs);

        return df;
    }
}
