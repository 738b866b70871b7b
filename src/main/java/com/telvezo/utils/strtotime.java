package com.telvezo.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of the web services and of the local database.
 */
public class strtotime {

    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * "now" gives the current time. Otherwise the whole string must be one of FORMATS, read
     * non-lenient in the default time zone. null or any other text throws
     * IllegalArgumentException, so callers can fall back on strtotime("now").
     */
    public static Date strtotime(String s) {
        if ("now".equals(s))
            return new Date();

        if (s != null) {
            for (String format : FORMATS) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = sdf.parse(s, pos);
                if (d != null && pos.getIndex() == s.length())
                    return d;
            }
        }
        throw new IllegalArgumentException("Unreadable date: " + s);
    }
}
