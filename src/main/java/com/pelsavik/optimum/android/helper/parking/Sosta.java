/*
 * Models one parking stay for a plate at a park as a list of periods, each with a start, a
 * duration in seconds and an amount in cents. A stay is built either locally, with its first
 * period priced through the park, or from server JSON, where periods are sorted by start. New
 * stays, which have no id, can only have their last period resized with setDuration. Stays with an
 * id are changed through setExtension or addPeriod, which chains a new period at the current end.
 * getJson writes back most of the keys the JSON constructor reads.
 */
package com.pelsavik.optimum.android.helper.parking;

import android.util.Log;

import com.pelsavik.android.CalendarUtils;
import com.pelsavik.android.DateUtils;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostPark;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sosta {

    /**
     * Payment type keys written into a period's paymentmethod; only the Braintree one changes the
     * key under which the card value is stored.
     */
    public static String PAYMENT_TYPE_FIDELITY      = "fidelity";
    public static String PAYMENT_TYPE_CREDIT_CARD   = "creditcard";
    public static String PAYMENT_TYPE_BRAINTREE     = "braintree";

    private Integer sostaId;
    private String targa;
    private PostPark park;
    private String url;
    private String urlPeriodi;
    /**
     * After JSON parsing this is in start order; the last entry is the one resized, extended or
     * paid, and the first and last bound the whole stay.
     */
    private ArrayList<Period> periods = new ArrayList<Period>();

    public class Period {

        private Calendar    start;
        private Integer     duration;   // in seconds
        private Integer     amount;     // in cents
        private Integer     sostaId;
        private Integer     sostaPeriodoId;
        private JSONObject  paymentmethod;

        public Period(Calendar start, Integer durationInMinutes, Integer amountInCents) {
            this.start    = start;
            this.duration = durationInMinutes;
            this.amount   = amountInCents;
        }

        public Period(JSONObject json) {
            // Missing or non-positive ids become null rather than zero, matching how isNew tests
            // sostaId.
            this.sostaPeriodoId = json.optInt("sosta_periodo_id", 0);
            if (this.sostaPeriodoId <=0)
                this.sostaPeriodoId = null;
            
            this.sostaId = json.optInt("sosta_id", 0);
            if (this.sostaId <=0)
                this.sostaId = null;

            this.amount    = json.optInt("amount", 0);
            this.duration  = json.optInt("duration", 0);
            
            // A missing startingTime falls back to a fixed timestamp; if parsing fails the
            // exception is only logged and start is left null.
            String sDatetime = json.optString("startingTime", "1970-01-01T00:00:00+02:00");
            try {
                Date dDatetime = PostPark.DateZoneFormatter.parse(sDatetime);
                // The calendar uses the zone extracted from the parsed date, and setPaymentType
                // and isActive later read that zone.
                this.start = DateUtils.toCalendar(dDatetime, DateUtils.extractTimeZone(dDatetime));
            } catch (ParseException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            
            this.paymentmethod = json.optJSONObject("paymentmethod");

        }

        public Calendar getStart() {
            return start;
        }

        public Integer getAmount() {
            return amount;
        }

        /**
         * Adds the duration as seconds, so a 10:00:00 start with duration 3600 ends at 11:00:00.
         */
        public Calendar getEnd() {
            Calendar result = CalendarUtils.copy(getStart());
            result.add(Calendar.SECOND, duration);
            return result;
        }

        public Integer getDuration() {
            return duration;
        }

        /**
         * Duration and amount are replaced together so the price always matches the resized span.
         */
        public void setDuration(Integer duration, Integer price) {
            this.duration   = duration;
            this.amount = price;
        }

        /**
         * Creates the payment object on first use and otherwise merges into it. A non-empty card
         * value is stored as braintree_nonce for the Braintree type and as cardNumber otherwise.
         * The now stamp is taken in start's time zone, so start must be set.
         */
        public void setPaymentType(String type, String cardNumber) {
            if (paymentmethod == null)
                paymentmethod = new JSONObject();
            try {
                paymentmethod.put("type", type);
                if (cardNumber!=null && !cardNumber.isEmpty()) {
                    if (PAYMENT_TYPE_BRAINTREE.equals(type))
                        paymentmethod.put("braintree_nonce", cardNumber);
                    else
                        paymentmethod.put("cardNumber", cardNumber);
                }
                Calendar now = Calendar.getInstance(start.getTimeZone());
                paymentmethod.put("now", PostPark.DateZoneFormatter.format(now.getTime()));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        /**
         * Any JSONException makes the whole result null rather than a partial object; the period
         * ids are not written.
         */
        public JSONObject getJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("amount",			amount);
                result.put("duration",			duration);
                result.put("startingTime",		PostPark.DateZoneFormatter.format(start.getTime()));
                result.put("paymentmethod",		paymentmethod);

            } catch (JSONException e) {
                result = null;
            }

            return result;
        }

    }

    /**
     * Park is assigned before addPeriod because pricing the first period asks the park; with no id
     * the stay counts as new.
     */
    public Sosta(PostPark park, String targa, Calendar start, Float duration) {
        this.park   = park;
        this.targa  = targa;
        addPeriod(start, duration);
    }

    public Sosta(JSONObject json) {
        this.sostaId  = json.optInt("sosta_id", 0);
        if (this.sostaId <=0)
            this.sostaId = null;

        this.url    = json.optString("url");

        // Park is rebuilt only when parcheggio is an object; otherwise it stays null, which
        // getParkTitle and getParkCover tolerate.
        JSONObject tmp = json.optJSONObject("parcheggio");
        if (tmp!=null)
            this.park = Post.create(tmp, PostPark.class);

        JSONArray arr = json.optJSONArray("periods");
        if (arr!=null) {
            for (int i=0; i<arr.length(); i++) {
                tmp = arr.optJSONObject(i);
                if (tmp!=null)
                    periods.add(new Period(tmp));
            }
        }

        // Sorting makes index 0 the earliest period and the last index the latest, which getStart,
        // getEnd and getLastPeriod rely on.
        Collections.sort(periods, new Comparator<Period>() {
            @Override
            public int compare(Period lhs, Period rhs) {
                return lhs.getStart().compareTo(rhs.getStart());
            }
        });
        this.targa = json.optString("targa", "");
        this.urlPeriodi= json.optString("url_periodi", null);        
    }

    /**
     * Float values are truncated by intValue, so 5400.9 seconds is stored as 5400.
     */
    private void addPeriod(Calendar start, Float duration) {

        Float price = calculateAmount(start, duration);

        Period period = new Period(start, duration.intValue(), price.intValue());
        periods.add(period);
    }

    /**
     * Allowed only while the stay is running; the new period starts at the current end, so periods
     * stay contiguous and in order.
     */
    public void addPeriod(Float duration) {
        if (!isActive())
            throw new AssertionError("Cannot add period to finished parking");
        Calendar start = getEnd();
        addPeriod(start, duration);
    }

    /**
     * Prices whole minutes only: the seconds are divided by 60 with truncation, then the end's
     * seconds and millis are zeroed. For example, a start of 10:15:30 with 5400 seconds gives 90
     * minutes and an end of 11:45:30, trimmed to 11:45:00, and the park then prices 10:15:30 to
     * 11:45:00.
     */
    private Float calculateAmount(Calendar start, Float duration) {

        Calendar end = Calendar.getInstance(start.getTimeZone());
        end.setTime(start.getTime());
        end.add(Calendar.MINUTE, duration.intValue()/60);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        Float price = park.calculateAmountForMillis(start, end);
        return price;
    }

    public String getParkTitle() {
        return park==null ? null : park.getHeaderTitle();
    }

    /**
     * Sums cents over all periods; an empty stay yields 0.
     */
    public Float getTotalAmount() {
        Float result = 0.0f;
        for (Period p : periods)
            result += p.getAmount();
        return result;
    }

    public Calendar getStart() {
        return periods.size() < 1    ? null : CalendarUtils.copy(periods.get(0).getStart());
    }

    public Calendar getEnd() {
        return periods.size() < 1    ? null : periods.get(periods.size() - 1).getEnd();
    }

    public ImageHolder getParkCover() {
        return park!=null ? park.getCover() : null;
    }
    
    public String getUrl() {
		return url;
	}
    
    public PostPark getPark() {
        return park;
    }

    public String getTarga() {
        return targa;
    }

    public void setTarga(String targa) {
        this.targa = targa;
    }

    /**
     * Requires a non-null park.
     */
    public Calendar getNow() {
        return CalendarUtils.copy(park.getNow());
    }

    /**
     * Total seconds over all periods, which setDuration uses to detect a real change.
     */
    public Float getStay() {
        Float tmp = 0.0f;
        for (Period p : periods)
            tmp += p.getDuration();
        return tmp;
    }

    public Period getLastPeriod() {
        int len = periods.size();
        return len==0 ? null : periods.get(len-1);
    }

    /**
     * Does nothing when the seconds equal the current total. Otherwise only a new stay may be
     * resized, and its last period is repriced from its own start.
     */
    public void setDuration(Float seconds) {

        if (!getStay().equals(seconds)) {

            if (!isNew())
                throw new AssertionError("Cannot change duration of existing parking");

            Period last = getLastPeriod();
            Float amount = calculateAmount(last.getStart(), seconds);
            last.setDuration(seconds.intValue(), amount.intValue());

        }
    }

    /**
     * Zero means no extension. For an existing stay, the last period's duration and amount are
     * replaced, not added to, with the price computed from that period's start.
     */
    public void setExtension(Float seconds) {

        if (!seconds.equals(0f)) {

            if (isNew())
                throw new AssertionError("Cannot extend new parking");

            Period p = getLastPeriod();
            Float amount = calculateAmount(p.getStart(), seconds);
            p.setDuration(seconds.intValue(), amount.intValue());

        }
    }

    public boolean isNew() {
        return sostaId == null;
    }

    /**
     * In org.json, putting a null value drops the key, so a new stay has no sosta_id here;
     * url_periodi is not written back.
     */
    public JSONObject getJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("sosta_id",  sostaId);
            result.put("url",  		url);
            result.put("targa", 	targa);
            result.put("parcheggio",park==null ? null : park.getJson());

            JSONArray arr = new JSONArray();
            for (Period p : periods)
                arr.put(p.getJson());

            result.put("periods",   arr);
        } catch (JSONException e) {
            result=null;
        }

        return result;
    }

    public void setPaymentType(String type, String cardNumber) {
        if (!isActive())
            throw new AssertionError("Cannot change payment of finished parking");
        Period p = getLastPeriod();
        p.setPaymentType(type,cardNumber);
    }

    /**
     * Compares the end with the current time in the end's zone; needs at least one period, because
     * getEnd returns null when there are none.
     */
    public boolean isActive() {
        Calendar end = getEnd();
        Calendar now = Calendar.getInstance(end.getTimeZone());
        return end.after(now);
    }

    /**
     * Returns the cents of the last period as a float; needs at least one period.
     */
    public Float getLastAmount() {
        return getLastPeriod().getAmount().floatValue();
    }
    
    public String getUrlPeriodi() {
    	return this.urlPeriodi;
    }
}
