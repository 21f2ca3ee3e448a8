// Stand-in for the app's backend: the parks, the subscribers' soste (parking sessions) and how they are paid.
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.fennera.stubs.server.State.text;

/**
 * Parking:
 * <ul>
 * <li>GET clienti/{id}/parcheggi (the client's "parcheggi" url): the parks;</li>
 * <li>GET parcheggi/{id} (a park's this_url): the park now, with "now", "limits" and "rates";</li>
 * <li>POST parcheggi/{id}/soste (a park's url_soste) {subscriber_id, session_token, sosta: {targa, periods: [one
 * period]}}: a new sosta, paid;</li>
 * <li>POST soste (the client's "soste" url): the caller's soste, newest first;</li>
 * <li>POST soste/{id} (a sosta's url): that sosta, for its owner only;</li>
 * <li>POST soste/{id}/periodi (a sosta's url_periodi) {periods: one period}: an extension of an active sosta,
 * starting where it ends, paid;</li>
 * <li>POST extensions/xpay/pay.php (form from_android, plain_json) and its payment_ok.php / payment_ko.php
 * pages: XPay is billing, not done here, so every payment ends on payment_ko.php and nothing is stored;</li>
 * <li>GET extensions/braintree/token.php?esercente_id= (or sede_id=, for that sede's esercente): a client
 * token for that esercente's Braintree account (text starting "ERROR_" for an unknown one).</li>
 * </ul>
 * A period is {startingTime ("yyyy-MM-dd'T'HH:mm:ss+HHMM"), duration (seconds), amount (cents), paymentmethod
 * {type, cardNumber | braintree_nonce}}. The stay must lie within the limit covering the sosta's start (min
 * and max stay, the whole sosta counted), a new sosta may not start in the past (a short grace for the time
 * spent paying) and the amount must be the price of the period cut to whole cents: for each hourly rate,
 * cents per hour times the hours it covers from the start to the end cut to whole minutes (the app adds it
 * up in floats, so it may come out a cent below). Payment "fidelity" takes the amount from a points or gift
 * card of the caller (cardNumber), with an operation "sub" made by the caller; "braintree" and "creditcard"
 * are billing and are declined (Braintree's drop-in stand-in never gives a nonce; credit cards go through
 * pay.php).
 * <p>
 * Seeded from parking.json {parks, soste} into {@link State#parks} and {@link State#soste}. A park is stored
 * with "limits" [{date_from, date_to (absent: a year from now), time_minstay, time_maxstay}] and its opening
 * hours "hourly" [{days (1 Monday .. 7 Sunday), from, to ("HH:mm", "24:00"), amount (cents per hour)}], given
 * out as "rates": {"hourly": [{date_from, date_to, amount}]} for the days around today, contiguous hours of one
 * amount joined. A sosta is stored as {sosta_id, subscriber_id, park_id, targa, created, periods:
 * [{sosta_periodo_id, startingTime, duration, amount, paymentmethod}]}. Times are in the server's default zone,
 * which is the device's here (the app reads the park's local times in its own zone).
 */
final class ParkingArea implements Area {

    /** Days before and after today whose opening hours are given out as rates. */
    private static final int RATE_DAYS_BEFORE = 1;
    private static final int RATE_DAYS_AFTER = 7;
    /** How far in the past a new sosta may start: the app keeps the park's "now" while the payment page is shown. */
    private static final long START_GRACE_MS = 15 * 60 * 1000L;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    /** The card types whose credit pays a sosta. */
    private static final List<String> PAYING_CARDS = Arrays.asList("points", "gift");

    private static final String ZONED = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String LOCAL = "yyyy-MM-dd HH:mm:ss";

    private final State state;

    ParkingArea(State state) {
        this.state = state;
        JsonElement seed = state.read("parking.json");
        if (seed != null) {
            for (JsonElement p : seed.getAsJsonObject().getAsJsonArray("parks")) {
                state.parks.put(p.getAsJsonObject().get("post_id").getAsInt(), p.getAsJsonObject());
            }
            for (JsonElement s : seed.getAsJsonObject().getAsJsonArray("soste")) {
                state.soste.put(s.getAsJsonObject().get("sosta_id").getAsInt(), s.getAsJsonObject());
            }
        }
    }

    @Override
    public void register(Router router) {
        router.get("clienti/{id}/parcheggi", this::parks);
        router.get("parcheggi/{id}", request -> Reply.ok(parkJson(park(request), request.lang())));
        router.post("parcheggi/{id}/soste", this::newSosta);
        router.post("soste", this::mySoste);
        router.post("soste/{id}", request -> Reply.ok(sostaJson(mySosta(request), request.lang())));
        router.post("soste/{id}/periodi", this::extend);
        router.post("extensions/xpay/pay.php", this::xpay);
        router.getOrPost("extensions/xpay/payment_ok.php", request -> page("XPay", "Pagamento eseguito.", null));
        router.getOrPost("extensions/xpay/payment_ko.php", request -> page("XPay", "Pagamento non eseguito.", null));
        router.get("extensions/braintree/token.php", this::braintreeToken);
    }

    private Reply parks(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject park : state.parks.values()) {
            result.add(parkJson(park, request.lang()));
        }
        return Reply.ok(State.array(result));
    }

    private JsonObject park(Request request) {
        JsonObject park = state.parks.get(request.intParam("id", "PARK_NOT_FOUND"));
        if (park == null) {
            throw new Refusal("PARK_NOT_FOUND", "No park " + request.param("id"));
        }
        return park;
    }

    /** A park as the app reads it: the post in the caller's language with its urls, now, limits and rates. */
    private JsonObject parkJson(JsonObject park, String lang) {
        JsonObject json = State.localized(park, lang).getAsJsonObject();
        json.remove("hourly");
        int id = park.get("post_id").getAsInt();
        json.addProperty("this_url", state.baseUrl + "/parcheggi/" + id);
        json.addProperty("url_soste", state.baseUrl + "/parcheggi/" + id + "/soste");
        json.addProperty("now", zoned(System.currentTimeMillis()));
        JsonArray limits = new JsonArray();
        for (JsonElement l : park.getAsJsonArray("limits")) {
            JsonObject limit = l.getAsJsonObject().deepCopy();
            limit.addProperty("date_to", local(limitTo(limit)));
            limits.add(limit);
        }
        json.add("limits", limits);
        JsonArray hourly = new JsonArray();
        for (long[] rate : rates(park)) {
            JsonObject r = new JsonObject();
            r.addProperty("date_from", local(rate[0]));
            r.addProperty("date_to", local(rate[1]));
            r.addProperty("amount", rate[2]);
            hourly.add(r);
        }
        JsonObject rates = new JsonObject();
        rates.add("hourly", hourly);
        json.add("rates", rates);
        return json;
    }

    /** The park's opening hours on the days around today as {from, to, cents per hour}, in time order, joined. */
    private static List<long[]> rates(JsonObject park) {
        ZoneId zone = ZoneId.systemDefault();
        List<long[]> rates = new ArrayList<>();
        LocalDate today = LocalDate.now(zone);
        LocalDate lastDay = today.plusDays(RATE_DAYS_AFTER);
        for (LocalDate day = today.minusDays(RATE_DAYS_BEFORE); !day.isAfter(lastDay); day = day.plusDays(1)) {
            for (JsonElement h : park.getAsJsonArray("hourly")) {
                JsonObject hours = h.getAsJsonObject();
                boolean open = false;
                for (JsonElement d : hours.getAsJsonArray("days")) {
                    open |= d.getAsInt() == day.getDayOfWeek().getValue();
                }
                if (!open) {
                    continue;
                }
                long from = at(day, hours.get("from").getAsString(), zone);
                long to = at(day, hours.get("to").getAsString(), zone);
                long amount = hours.get("amount").getAsLong();
                long[] last = rates.isEmpty() ? null : rates.get(rates.size() - 1);
                if (last != null && last[1] == from && last[2] == amount) {
                    last[1] = to;
                } else {
                    rates.add(new long[]{from, to, amount});
                }
            }
        }
        return rates;
    }

    /** "HH:mm" of that day ("24:00" is the next day's start) in milliseconds. */
    private static long at(LocalDate day, String time, ZoneId zone) {
        LocalDateTime moment = time.equals("24:00") ? day.plusDays(1).atStartOfDay() : day.atTime(LocalTime.parse(time));
        return moment.atZone(zone).toInstant().toEpochMilli();
    }

    private static long limitTo(JsonObject limit) {
        return limit.has("date_to") ? parse(LOCAL, text(limit, "date_to")) : System.currentTimeMillis() + 365 * 24 * HOUR_MS;
    }

    /** The park's limit covering that moment, refused when there is none. */
    private static JsonObject limitAt(JsonObject park, long moment) {
        for (JsonElement l : park.getAsJsonArray("limits")) {
            JsonObject limit = l.getAsJsonObject();
            if (parse(LOCAL, text(limit, "date_from")) <= moment && moment <= limitTo(limit)) {
                return limit;
            }
        }
        throw new Refusal("PARK_CLOSED", "The park takes no soste at " + zoned(moment));
    }

    /** A stay of "HH:mm:ss" in seconds. */
    private static int seconds(String stay) {
        return LocalTime.parse(stay).toSecondOfDay();
    }

    private Reply newSosta(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        JsonObject park = park(request);
        JsonElement sostaField = request.body().get("sosta");
        if (sostaField == null || !sostaField.isJsonObject()) {
            throw new Refusal("MISSING_FIELD", "Missing field: sosta");
        }
        JsonObject sosta = sostaField.getAsJsonObject();
        String targa = text(sosta, "targa").trim();
        if (targa.isEmpty()) {
            throw new Refusal("MISSING_FIELD", "Missing field: targa");
        }
        JsonElement periods = sosta.get("periods");
        if (periods == null || !periods.isJsonArray() || periods.getAsJsonArray().size() != 1
                || !periods.getAsJsonArray().get(0).isJsonObject()) {
            throw new Refusal("BAD_PERIODS", "A new sosta has one period");
        }
        JsonObject period = periods.getAsJsonArray().get(0).getAsJsonObject();
        long start = startOf(period);
        if (start < System.currentTimeMillis() - START_GRACE_MS) {
            throw new Refusal("START_IN_THE_PAST", "A sosta cannot start at " + zoned(start));
        }
        int duration = checkedPeriod(park, start, period, 0);
        JsonObject payment = pay(period, subscriberId);

        int id = 1;
        for (int existing : state.soste.keySet()) {
            id = Math.max(id, existing + 1);
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("sosta_id", id);
        stored.addProperty("subscriber_id", subscriberId);
        stored.addProperty("park_id", park.get("post_id").getAsInt());
        stored.addProperty("targa", targa);
        stored.addProperty("created", FidelityArea.now());
        stored.add("periods", new JsonArray());
        addPeriod(stored, start, duration, period, payment);
        state.soste.put(id, stored);
        return Reply.ok(sostaJson(stored, request.lang()));
    }

    private Reply extend(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        JsonObject stored = mySosta(request);
        JsonElement field = request.body().get("periods");
        if (field != null && field.isJsonArray() && field.getAsJsonArray().size() == 1) {
            field = field.getAsJsonArray().get(0);
        }
        if (field == null || !field.isJsonObject()) {
            throw new Refusal("MISSING_FIELD", "Missing field: periods");
        }
        JsonObject period = field.getAsJsonObject();
        long end = endOf(stored);
        if (end <= System.currentTimeMillis()) {
            throw new Refusal("SOSTA_FINISHED", "The sosta ended at " + zoned(end));
        }
        long start = startOf(period);
        if (start != end) {
            throw new Refusal("PERIOD_NOT_CONTIGUOUS", "An extension starts where the sosta ends, at " + zoned(end));
        }
        JsonObject park = state.parks.get(stored.get("park_id").getAsInt());
        int stay = 0;
        for (JsonElement p : stored.getAsJsonArray("periods")) {
            stay += p.getAsJsonObject().get("duration").getAsInt();
        }
        int duration = checkedPeriod(park, startOf(firstPeriod(stored)), period, stay);
        addPeriod(stored, start, duration, period, pay(period, subscriberId));
        return Reply.ok(sostaJson(stored, request.lang()));
    }

    /**
     * The duration of a period of the sosta that starts at sostaStart and has lasted stay seconds before it:
     * refused when the whole stay leaves the limits there or the amount is not the period's price.
     */
    private static int checkedPeriod(JsonObject park, long sostaStart, JsonObject period, int stay) {
        JsonObject limit = limitAt(park, sostaStart);
        Integer duration = intOf(period, "duration");
        Integer amount = intOf(period, "amount");
        if (duration == null || amount == null || duration <= 0) {
            throw new Refusal("BAD_PERIOD", "A period has a duration (seconds) and an amount (cents)");
        }
        int total = stay + duration;
        if (total < seconds(text(limit, "time_minstay")) || total > seconds(text(limit, "time_maxstay"))) {
            throw new Refusal("STAY_OUT_OF_LIMITS", "A stay of " + total + " s is out of the park's limits");
        }
        double price = price(park, startOf(period), duration);
        if (amount > price + 1e-6 || amount < price - 1 - 1e-6) {
            throw new Refusal("WRONG_AMOUNT", String.format(Locale.US, "The period costs %.2f cents, not %d", price, amount));
        }
        return duration;
    }

    /** Cents for a period: each hourly rate's amount per hour times its overlap with start..end (whole minutes). */
    private static double price(JsonObject park, long start, int duration) {
        long end = (start + duration / 60 * 60000L) / 60000L * 60000L;
        double price = 0;
        for (long[] rate : rates(park)) {
            long overlap = Math.min(end, rate[1]) - Math.max(start, rate[0]);
            if (overlap > 0) {
                price += overlap * (double) rate[2] / HOUR_MS;
            }
        }
        return price;
    }

    /** Takes the period's amount with its payment method; answers the payment method as stored. */
    private JsonObject pay(JsonObject period, int subscriberId) {
        JsonElement field = period.get("paymentmethod");
        JsonObject method = field != null && field.isJsonObject() ? field.getAsJsonObject() : new JsonObject();
        String type = text(method, "type");
        switch (type) {
            case "fidelity":
                String number = text(method, "cardNumber");
                JsonObject card = null;
                for (JsonObject c : state.fidelities.values()) {
                    if (c.get("subscriber_id").getAsInt() == subscriberId && number.equalsIgnoreCase(text(c, "card_number"))) {
                        card = c;
                    }
                }
                if (card == null) {
                    throw new Refusal("FIDELITY_NOT_FOUND", "No card " + number + " of subscriber " + subscriberId);
                }
                if (!PAYING_CARDS.contains(text(card, "type"))) {
                    throw new Refusal("FIDELITY_NOT_ACCEPTED", "A " + text(card, "type") + " card does not pay soste");
                }
                int amount = period.get("amount").getAsInt();
                if (card.get("amount").getAsInt() < amount) {
                    throw new Refusal("INSUFFICIENT_CREDIT", "Card " + number + " holds less than " + amount);
                }
                FidelityArea.recordOperation(state, card, "sub", -amount, subscriberId);
                card.addProperty("amount", card.get("amount").getAsInt() - amount);
                JsonObject paid = new JsonObject();
                paid.addProperty("type", type);
                paid.addProperty("cardNumber", text(card, "card_number"));
                return paid;
            case "braintree":
            case "creditcard":
                throw new Refusal("PAYMENT_DECLINED", "Payments by " + type + " are billing, which is not done here");
            default:
                throw new Refusal("INVALID_PAYMENT", "Unknown payment method: " + type);
        }
    }

    private void addPeriod(JsonObject stored, long start, int duration, JsonObject period, JsonObject payment) {
        int id = 1;
        for (JsonObject s : state.soste.values()) {
            for (JsonElement p : s.getAsJsonArray("periods")) {
                id = Math.max(id, p.getAsJsonObject().get("sosta_periodo_id").getAsInt() + 1);
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("sosta_periodo_id", id);
        p.addProperty("startingTime", zoned(start));
        p.addProperty("duration", duration);
        p.addProperty("amount", period.get("amount").getAsInt());
        p.add("paymentmethod", payment);
        stored.getAsJsonArray("periods").add(p);
    }

    private Reply mySoste(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject sosta : state.soste.values()) {
            if (sosta.get("subscriber_id").getAsInt() == subscriberId) {
                mine.add(sosta);
            }
        }
        mine.sort((a, b) -> Long.compare(startOf(firstPeriod(b)), startOf(firstPeriod(a))));
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject sosta : mine) {
            result.add(sostaJson(sosta, request.lang()));
        }
        return Reply.ok(State.array(result));
    }

    /** The sosta of the path, refused unless the caller owns it. */
    private JsonObject mySosta(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        JsonObject sosta = state.soste.get(request.intParam("id", "SOSTA_NOT_FOUND"));
        if (sosta == null || sosta.get("subscriber_id").getAsInt() != subscriberId) {
            throw new Refusal("SOSTA_NOT_FOUND", "No such sosta: " + request.param("id"));
        }
        return sosta;
    }

    /** A stored sosta as the app reads it: its urls, its park now and its periods. */
    private JsonObject sostaJson(JsonObject sosta, String lang) {
        int id = sosta.get("sosta_id").getAsInt();
        JsonObject json = new JsonObject();
        json.addProperty("sosta_id", id);
        json.addProperty("url", state.baseUrl + "/soste/" + id);
        json.addProperty("url_periodi", state.baseUrl + "/soste/" + id + "/periodi");
        json.add("targa", sosta.get("targa"));
        json.add("created", sosta.get("created"));
        json.add("parcheggio", parkJson(state.parks.get(sosta.get("park_id").getAsInt()), lang));
        JsonArray periods = new JsonArray();
        for (JsonElement p : sosta.getAsJsonArray("periods")) {
            JsonObject period = p.getAsJsonObject().deepCopy();
            period.addProperty("sosta_id", id);
            period.addProperty("startingTime", zoned(startOf(period)));
            periods.add(period);
        }
        json.add("periods", periods);
        return json;
    }

    private static JsonObject firstPeriod(JsonObject sosta) {
        return sosta.getAsJsonArray("periods").get(0).getAsJsonObject();
    }

    private static long endOf(JsonObject sosta) {
        JsonArray periods = sosta.getAsJsonArray("periods");
        JsonObject last = periods.get(periods.size() - 1).getAsJsonObject();
        return startOf(last) + last.get("duration").getAsInt() * 1000L;
    }

    private static long startOf(JsonObject period) {
        return parse(ZONED, text(period, "startingTime"));
    }

    /** XPay's payment page: checks the caller, then ends unpaid on payment_ko.php (billing is not done here). */
    private Reply xpay(Request request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.rawBody().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // a field that is not form-encoded is left out
                }
            }
        }
        String ko = state.baseUrl + "/extensions/xpay/payment_ko.php";
        JsonObject order;
        try {
            order = new JsonParser().parse(form.getOrDefault("plain_json", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return page("XPay", "Ordine non valido.", ko);
        }
        Integer subscriberId = intOf(order, "subscriberID");
        Integer bound = state.subscriberSessions.get(text(order, "sessionToken"));
        if (subscriberId == null || !subscriberId.equals(bound)) {
            return page("XPay", "Sessione non valida.", ko);
        }
        if (!Arrays.asList("park", "parkr").contains(text(order, "orderType"))) {
            return page("XPay", "Ordine non valido.", ko);
        }
        return page("XPay", "Il pagamento con carta di credito non è disponibile.", ko);
    }

    /** An HTML page with a message that sends the browser on to next (none: it stays). */
    private static Reply page(String title, String message, String next) {
        String refresh = next == null ? "" : "<meta http-equiv=\"refresh\" content=\"0; url=" + next + "\">";
        String link = next == null ? "" : "\n<p><a href=\"" + next + "\">" + next + "</a></p>";
        return Reply.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">" + refresh + "<title>" + title
                + "</title></head>\n<body><p>" + message + "</p>" + link + "\n</body></html>\n");
    }

    private Reply braintreeToken(Request request) {
        Integer esercenteId = number(request.query("esercente_id"));
        Integer sedeId = number(request.query("sede_id"));
        if (esercenteId == null && sedeId != null) {
            JsonObject sede = FidelityArea.sede(state, sedeId);
            esercenteId = sede == null ? null : intOf(sede, "esercente_id");
        }
        boolean known = false;
        for (JsonObject post : state.posts) {
            known |= esercenteId != null && esercenteId.equals(intOf(post, "esercente_id"));
        }
        for (JsonObject park : state.parks.values()) {
            known |= esercenteId != null && esercenteId.equals(intOf(park, "esercente_id"));
        }
        if (!known) {
            return Reply.text("ERROR_UNKNOWN_MERCHANT");
        }
        return Reply.text("sandbox_" + esercenteId + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /** A field as an int, null when absent or not a number. */
    private static Integer intOf(JsonObject o, String name) {
        return number(text(o, name));
    }

    private static Integer number(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String zoned(long millis) {
        return new SimpleDateFormat(ZONED, Locale.US).format(new Date(millis));
    }

    private static String local(long millis) {
        return new SimpleDateFormat(LOCAL, Locale.US).format(new Date(millis));
    }

    private static long parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new Refusal("BAD_DATE", "Not a date (" + pattern + "): " + text);
        }
    }
}
