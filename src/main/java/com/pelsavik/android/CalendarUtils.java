/*
 * Static helpers for comparing, formatting and copying Calendar values.
 */
package com.pelsavik.android;

import java.util.Calendar;

public class CalendarUtils {
    /**
     * Inclusive at both ends.
     */
    public static boolean between(Calendar date, Calendar from, Calendar to) {
        return date.equals(from) || date.equals(to) || (date.after(from) && date.before(to));
    }

    public static String toDateTimeString(Calendar date) {
        // Calendar.MONTH is zero-based, hence the +1: 5 March at 09:07:03 prints its month and day
        // as "03-05" followed by "09:07:03".
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH)+1,
                date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY),
                date.get(Calendar.MINUTE),
                date.get(Calendar.SECOND)
        );
    }

    public static Calendar min(Calendar c1, Calendar c2) {
        // A null argument yields the other, two nulls yield null, and equal values return c1; max
        // follows the same rules.
        if (c1 == null) return c2;
        if (c2 == null) return c1;
        if (c1.equals(c2) || c1.before(c2)) return c1;
        return c2;//(c1.after(c2))
    }

    public static Calendar max(Calendar c1, Calendar c2) {
        if (c1 == null) return c2;
        if (c2 == null) return c1;
        if (c1.equals(c2) || c1.after(c2)) return c1;
        return c2;//(c1.before(c2))
    }

    public static Calendar copy(Calendar c) {
        // The copy keeps c's zone and instant but is otherwise a new default-locale calendar.
        Calendar other = Calendar.getInstance(c.getTimeZone());
        other.setTime(c.getTime());
        return other;
    }


}
