/*
 * Turns a date parameter sent by a client into a calendar, or null when it is empty.
 */
package com.drarotro.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Reads a "yyyy-MM-dd" date sent by the client; an empty value gives null.
     */
    public static GregorianCalendar parseJsonDateParameter(String pDate) throws ParseException {
        if (pDate == null || pDate.isEmpty()) {
            return null;
        }
        // Creates a new formatter on every call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so a month 13 or a day past the month's end throws ParseException instead
        // of rolling over.
        format.setLenient(false);
        GregorianCalendar calendar = new GregorianCalendar();
        // The resulting time is midnight in the JVM's default time zone.
        calendar.setTime(format.parse(pDate));
        return calendar;
    }
}
