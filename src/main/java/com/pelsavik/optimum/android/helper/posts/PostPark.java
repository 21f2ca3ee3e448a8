/*
 * Models a parking post. On construction it reads a reference time from the payload's "now" field.
 * It then builds a list of stay limits and a map of rate lists keyed by rate type, each list
 * sorted by start date. Limits give the minimum and maximum stay for the first period containing a
 * given time. The "hourly" rate list drives the price calculation, the first paid moment and the
 * last covered time. Dates are parsed in the reference time's zone, so that time must be set
 * before limits and rates are read.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.util.Log;

import com.pelsavik.android.CalendarUtils;
import com.pelsavik.android.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostPark extends PostSede {
    /**
     * Parses the "now" field, including its numeric zone offset such as +02:00.
     */
    public static SimpleDateFormat DateZoneFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    /**
     * Unit in which stay durations are returned.
     */
    public enum TimeFormat {
        HOUR, MINUTES, SECONDS, MILLIS
    }

    /**
     * Reference time taken from the payload; it stays null when the field fails to parse.
     */
    private GregorianCalendar now;
    /**
     * Kept sorted by start date, with null starts last.
     */
    private ArrayList<Limit> limits;
    /**
     * Rate lists keyed by the type names found under "rates"; only "hourly" is read by the
     * calculations.
     */
    private HashMap<String, ArrayList<Rate>> rates;
    /**
     * Null when the payload has no non-negative id.
     */
    private Integer esercenteId;

    /**
     * A validity period carrying minimum and maximum stay durations.
     */
    private class Limit {
        private Calendar from;
        private Calendar to;
        private Calendar minStay;
        private Calendar maxStay;

        public Limit(JSONObject json, TimeZone timeZone) {
            from = parseDate(json.optString("date_from"), timeZone);
            to = parseDate(json.optString("date_to"), timeZone);
            // The stay is a time of day placed on the epoch date in GMT, so its millisecond value
            // is the duration itself: 01:30:00 gives 5,400,000 ms. A missing value defaults to a
            // zero duration.
            minStay = parseDate(String.format("1970-01-01 %s", json.optString("time_minstay", "00:00:00")), TimeZone.getTimeZone("GMT"));
            maxStay = parseDate(String.format("1970-01-01 %s", json.optString("time_maxstay", "00:00:00")), TimeZone.getTimeZone("GMT"));
        }

        /**
         * Divides milliseconds by the unit size in float arithmetic: 5,400,000 ms gives 1.5 for
         * HOUR and 90 for MINUTES.
         */
        private Float evalTimeFormat(long millis, TimeFormat format) {
            Float retVal = null;
            switch (format) {
                case HOUR:
                    retVal = millis / (1000.0f * 60.0f * 60.0f);
                    break;

                case MINUTES:
                    retVal = millis / (1000.0f * 60.0f);
                    break;

                case SECONDS:
                    retVal = millis / (1000.0f);
                    break;

                case MILLIS:
                    retVal = millis / (1.0f);
                    break;
            }
            return retVal;
        }

        public Float getMinStay(TimeFormat format) {
            long millis = minStay.getTimeInMillis();
            return evalTimeFormat(millis, format);
        }

        public Float getMaxStay(TimeFormat format) {
            long millis = maxStay.getTimeInMillis();
            return evalTimeFormat(millis, format);
        }

        public Calendar getTo() {
            return to;
        }

        public Calendar getFrom() {
            return from;
        }
    }

    /**
     * A priced period of one rate type; calculateAmountForMillis treats amount as a price per
     * hour.
     */
    private class Rate {
        private String type;
        private Calendar from;
        private Calendar to;
        private Integer amount;

        public Rate(String type, JSONObject json, TimeZone timeZone) {
            this.type = type;
            from = parseDate(json.optString("date_from"), timeZone);
            to = parseDate(json.optString("date_to"), timeZone);
            // A missing amount means zero, which getFirstPaymentDate treats as a free period.
            amount = json.optInt("amount", 0);
        }

        public Calendar getTo() {
            return to;
        }

        public Calendar getFrom() {
            return from;
        }

        public Integer getAmount() {
            return amount;
        }
    }

    /**
     * Builds a fresh formatter from Post.DateFormatter's pattern so the zone can be set without
     * touching the shared one; unparseable input is logged and yields null.
     */
    private static Calendar parseDate(String string, TimeZone timeZone) {
        Calendar calendar;
        if (string == null){
            calendar = null;
        }
        else {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(Post.DateFormatter.toPattern());
                formatter.setTimeZone(timeZone);
                Date date = formatter.parse(string);
                calendar = DateUtils.toCalendar(date, timeZone);
            } catch (ParseException e) {
                calendar = null;
                android.util.Log.e(PostPark.class.getSimpleName(), e.getMessage(), e);
            }
        }
        return calendar;
    }

    protected PostPark(JSONObject json) {
        super(json);
        try {
            // A missing "now" falls back to the epoch at offset +02:00.
            String nowStr = json.optString("now", "1970-01-01T00:00:00+02:00");
            Date nowDate = DateZoneFormatter.parse(nowStr);
            now = DateUtils.toCalendar(nowDate, DateUtils.extractTimeZone(nowDate));

            // Limits and rates read now's time zone, so they must be parsed after now is set.
            parseLimits(json);

            parseRates(json);

            // -1 marks a missing id, and any negative value is stored as null.
            this.esercenteId = json.optInt("esercente_id", -1);
            if (this.esercenteId < 0)
                this.esercenteId = null;


        } catch (ParseException e) {
            // On a bad reference time both collections are left empty, so the query methods find
            // nothing instead of failing; now and esercenteId stay null.
            android.util.Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            limits = new ArrayList<>();
            rates = new HashMap<>();
        }


    }

    private void parseLimits(JSONObject json) {
        // get limits section
        limits = new ArrayList<>();
        JSONArray limits = json.optJSONArray("limits");
        if (limits != null) {
            for (int i = 0; i < limits.length(); i++) {
                JSONObject limit = limits.optJSONObject(i);
                if (limit != null) {
                    this.limits.add(new Limit(limit, now.getTimeZone()));
                }
            }
        }
        // Null starts sort last: with l null and r set the result is 1 - 0 = 1, so l goes after r;
        // two null starts compare equal.
        Collections.sort(this.limits, new Comparator<Limit>() {
            @Override
            public int compare(Limit l, Limit r) {
                if (l.from == null || r.from == null)
                    return (l.from == null ? 1 : 0) - (r.from == null ? 1 : 0);
                return l.from.compareTo(r.from);
            }
        });
    }

    private void parseRates(JSONObject json) {
        // get rates section
        rates = new HashMap<>();
        JSONObject rates = json.optJSONObject("rates");
        if (rates != null) {
            Iterator<String> keys = rates.keys();
            while (keys.hasNext()) {
                String type = keys.next();
                JSONArray typedRates = rates.optJSONArray(type);
                if (typedRates != null) {
                    for (int i = 0; i < typedRates.length(); i++) {
                        JSONObject rate = typedRates.optJSONObject(i);
                        if (rate != null) {
                            // A type's list is created only when it has at least one object entry,
                            // so types with empty arrays get no key.
                            if (!this.rates.containsKey(type)) {
                                this.rates.put(type, new ArrayList<Rate>());
                            }
                            this.rates.get(type).add(new Rate(type, rate, now.getTimeZone()));
                        }
                    }
                }
            }
        }
        Comparator<Rate> rateComparator = new Comparator<Rate>() {
            @Override
            public int compare(Rate l, Rate r) {
                if (l.getFrom() == null || r.getFrom() == null)
                    return (l.getFrom() == null ? 1 : 0) - (r.getFrom() == null ? 1 : 0);
                return l.getFrom().compareTo(r.getFrom());
            }
        };
        // Each type's list is sorted by start with null starts last, the same order as the limits.
        for (String rateType : this.rates.keySet()) {
            Collections.sort(this.rates.get(rateType), rateComparator);
        }
    }

    /**
     * Returns the minimum stay of the first limit, in start order, whose period contains the given
     * time as judged by CalendarUtils.between, or null when none does; the parameter shadows the
     * field now.
     */
    public Float getMinStay(Calendar now, TimeFormat format) {
        Float minStay;
        for (Limit limit : limits) {
            if (CalendarUtils.between(now, limit.from, limit.to)) {
                minStay = limit.getMinStay(format);
                return minStay;
            }
        }
        minStay = null;
        return minStay;
    }

    /**
     * Same lookup as getMinStay, but for the maximum stay.
     */
    public Float getMaxStay(Calendar now, TimeFormat format) {
        Float maxStay;
        for (Limit limit : limits) {
            if (CalendarUtils.between(now, limit.from, limit.to)) {
                maxStay = limit.getMaxStay(format);
                return maxStay;
            }
        }
        maxStay = null;
        return maxStay;
    }

    public Calendar getNow() {
        return now;
    }

    /**
     * Sums, over the hourly rates overlapping start to end, the overlap length times the hourly
     * amount spread per millisecond. For example, amount 120 over a 30-minute overlap gives
     * 1,800,000 × 120 / 3,600,000 = 60. Time not covered by any rate adds nothing.
     */
    public Float calculateAmountForMillis(Calendar start, Calendar end) {
        Float amount = 0.0f;

        for (Rate rate : hourlyRates()) {
            // Skips rates that end before start or begin after end.
            if ((rate.to.before(start)) || (rate.from.after(end))) continue;

            Integer rateAmount = rate.getAmount();
            float amountPerMillis = rateAmount / (1000.0f * 60.0f * 60.0f);

            // The overlap runs from the later of the two starts to the earlier of the two ends.
            Calendar maxStart = CalendarUtils.max(start, rate.from);
            Calendar minEnd = CalendarUtils.min(end, rate.to);

            long parkingMillis = minEnd.getTimeInMillis() - maxStart.getTimeInMillis();
            amount += parkingMillis * amountPerMillis;
        }
        return amount;
    }

    /**
     * Walks the hourly rates in start order and returns the first paid moment: start itself when a
     * paid rate contains it, otherwise the start of the first paid rate beginning after it, passed
     * through CalendarUtils.copy; null when no such rate exists.
     */
    public Calendar getFirstPaymentDate(Calendar start) {
        for (Rate rate : hourlyRates()) {
            if (CalendarUtils.between(start, rate.from, rate.to) && (rate.amount > 0)) {
                return CalendarUtils.copy(start);
            } else if (rate.from.after(start) && (rate.amount > 0)) {
                return CalendarUtils.copy(rate.from);
            }
        }
        return null;
    }

    /**
     * Returns the latest end among the hourly rates, or null when there are none; the result is
     * the rate's own Calendar object.
     */
    public Calendar getLastRatesTo() {
        Calendar last = null;
        for (Rate rate : hourlyRates()) {
            if (last == null) {
                last = rate.getTo();
            } else if (last.before(rate.getTo())) {
                last = rate.getTo();
            }
        }
        return last;
    }

    /**
     * An absent "hourly" type yields an empty list, so callers can loop without a null check.
     */
    private ArrayList<Rate> hourlyRates() {
        ArrayList<Rate> hourly = rates.get("hourly");
        return hourly != null ? hourly : new ArrayList<Rate>();
    }

    public String getUrlSoste() {
        // Returns null, not an empty string, when the key is missing.
        return json.optString("url_soste", null);
    }

    public Integer getEsercenteId() {
        return esercenteId;
    }
}
