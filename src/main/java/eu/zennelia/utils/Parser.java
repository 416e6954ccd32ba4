package eu.zennelia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text to value conversion with fallbacks. A null or unparsable text gives the default instead of
 * throwing.
 */
@SuppressWarnings("unused")
public class Parser {
    private static final String LOG_TAG = Parser.class.getSimpleName();

    /**
     * Date as DatePickerFragment sends it, e.g. "1991-01-05" or "1991-1-5".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Date and time as the server sends them, e.g. "2016-05-31 23:59:59".
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Surrounding spaces are ignored, so " 12 " gives 12. Anything else that is not an integer
     * gives def.
     */
    public static int parseIntegerDef(String value, int def) {
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * def may be null, so callers can tell a missing value from 0.
     */
    public static Double parseDoubleDef(String value, Double def) {
        if (value == null)
            return def;
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Date parseDateDef(String value, Date def) {
        return parseDef(value, DATE_FORMAT, def);
    }

    public static Date parseDateTimeDef(String value, Date def) {
        return parseDef(value, DATE_TIME_FORMAT, def);
    }

    /**
     * A new format each call, because SimpleDateFormat is not thread safe and parsing runs in
     * AsyncTasks. The time zone is the device's.
     */
    private static Date parseDef(String value, String pattern, Date def) {
        if (value == null)
            return def;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
