/*
 * Builds one calendar month from JSON: a background image name and a list of day configurations
 * running from "headerStartingDate" to the last day of that month. Saturdays and Sundays are
 * created already highlighted.
 */
package com.pelsavik.optimum.android.helper.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CalendarMonthConfiguration {

    private String backgroundImageName;
    private Date headerStartingDate;
    private ArrayList<CalendarDayConfiguration> days = new ArrayList<>();

    public CalendarMonthConfiguration(JSONObject month) {

        // A null month leaves the image name and date null and the day list empty.
        if(month != null) {

            backgroundImageName = month.optString("backgroundImage");

            try {

                Calendar firstDate = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The date is parsed as "yyyy-MM-dd" in the default time zone; a missing or
                // unparsable value throws ParseException, which is caught below and leaves the day
                // list empty.
                headerStartingDate = dateFormat.parse(month.optString("headerStartingDate"));

                firstDate.setTime(headerStartingDate);

                // Counting starts at the header date's own day, not at the 1st; for example a
                // header on the 20th of a 30-day month yields 11 days, the 20th through the 30th.
                for (int i = firstDate.get(Calendar.DAY_OF_MONTH); i <= firstDate.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

                    // The same Calendar is moved forward each pass, and getTime returns a new Date
                    // each time, so every day gets its own Date.
                    firstDate.set(Calendar.DAY_OF_MONTH, i);

                    if (firstDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || firstDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {

                        days.add(new CalendarDayConfiguration(firstDate.getTime(), true));
                    }
                    else {

                        days.add(new CalendarDayConfiguration(firstDate.getTime(), false));
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public String getBackgroundImageName() {
        return backgroundImageName;
    }

    public Date getHeaderStartingDate() {
        return headerStartingDate;
    }

    public ArrayList<CalendarDayConfiguration> getDays() {
        return days;
    }
}
