/*
 * Date helpers: pattern formatting (Italian locale unless one is given), an inclusive range test,
 * conversion to a GregorianCalendar (GMT by default) and a fixed-offset time zone taken from a
 * date.
 */
package com.pelsavik.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String formatDate(Date date, String format, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        return sdf.format(date);
    }

    public static String formatDate(Date date, String format) {
        return formatDate(date, format, Locale.ITALY);
    }

    /**
     * A date equal to from or to counts as inside.
     */
    public static boolean between(Date date, Date from, Date to) {
        return date.equals(from) || date.equals(to) || (date.after(from) && date.before(to));
    }

    public static GregorianCalendar toCalendar(Date date) {
        return  toCalendar(date, TimeZone.getTimeZone("GMT"));
    }

    public static GregorianCalendar toCalendar(Date date, TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime(date);
        return cal;
    }

    public static TimeZone extractTimeZone(Date d) {
        // Formats the date as GMT plus the default zone's offset at that instant and parses that
        // back, giving a fixed-offset zone with no daylight-saving rules.
        SimpleDateFormat sdf = new SimpleDateFormat("'GMT'ZZZZZ");
        return TimeZone.getTimeZone(sdf.format(d));
    }

}
