// Stand-in for the app's backend and for the private-calendar events service (a server that can't be had).
package com.fennera.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The calendar's two sources, seeded from calendar.json:
 * <ul>
 * <li>GET clienti/{id}/eventi: the client's public events, as posts of tipologia "event" with da_data and
 * a_data: the event posts of State.posts, and the calendar's yearly events ("ogni_anno_da"/"ogni_anno_a"
 * as MM-dd; categoria "feste" for holidays), each once for this year and once for the next;</li>
 * <li>the private-events service at /events/, outside the backend, which answers bare JSON as a Django
 * REST service does: GET /events/?id_subscriber= lists that subscriber's events (none without it); POST
 * /events/ with {title, description, date, id_subscriber} stores an event and answers it with its new
 * id; PATCH /events/{id}/ changes the fields sent and answers the event; DELETE /events/{id}/ removes it
 * and answers no body. An event is {id, title, description, date ("yyyy-MM-dd HH:mm:ss"),
 * id_subscriber}; a missing field or an unknown subscriber is refused with 400, an unknown id with 404.</li>
 * </ul>
 */
final class CalendarArea implements Area {

    private static final String EVERY_YEAR_FROM = "ogni_anno_da";
    private static final String EVERY_YEAR_TO = "ogni_anno_a";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** How Django REST writes a date; the app reads it as well as DATE_FORMAT. */
    private static final String DJANGO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final State state;

    CalendarArea(State state) {
        this.state = state;
        JsonElement seed = state.read("calendar.json");
        if (seed != null) {
            for (JsonElement e : seed.getAsJsonObject().getAsJsonArray("public_events")) {
                state.publicEvents.add(e.getAsJsonObject());
            }
            for (JsonElement e : seed.getAsJsonObject().getAsJsonArray("private_events")) {
                state.privateEvents.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
        }
    }

    @Override
    public void register(Router router) {
        router.get("clienti/{id}/eventi", this::publicEvents);
        router.get("/events", this::privateEvents);
        router.post("/events", this::createPrivateEvent);
        router.route("PATCH", "/events/{id}", this::updatePrivateEvent);
        router.route("DELETE", "/events/{id}", this::deletePrivateEvent);
    }

    private Reply publicEvents(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject post : state.posts) {
            JsonElement tipologia = post.get("tipologia");
            if (tipologia != null && "event".equals(tipologia.getAsString())) {
                events.add(State.localized(post, request.lang()).getAsJsonObject());
            }
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (JsonObject event : state.publicEvents) {
            for (int y = year; y <= year + 1; y++) {
                events.add(occurrence(State.localized(event, request.lang()).getAsJsonObject(), y));
            }
        }
        Collections.sort(events, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("da_data").getAsString().compareTo(b.get("da_data").getAsString());
            }
        });
        return Reply.ok(State.array(events));
    }

    /** A yearly event in that year: da_data and a_data at midnight, a_data in the next year when it is earlier. */
    private static JsonObject occurrence(JsonObject event, int year) {
        String from = event.remove(EVERY_YEAR_FROM).getAsString();
        String to = event.remove(EVERY_YEAR_TO).getAsString();
        event.addProperty("da_data", String.format(Locale.US, "%d-%s 00:00:00", year, from));
        event.addProperty("a_data", String.format(Locale.US, "%d-%s 00:00:00", to.compareTo(from) < 0 ? year + 1 : year, to));
        return event;
    }

    private Reply privateEvents(Request request) {
        String subscriber = request.query("id_subscriber");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : state.privateEvents.values()) {
            if (event.get("id_subscriber").getAsString().equals(subscriber)) {
                found.add(event);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("date").getAsString().compareTo(b.get("date").getAsString());
            }
        });
        return Reply.json(State.array(found));
    }

    private Reply createPrivateEvent(Request request) {
        String title = required(request, "title");
        String description = request.field("description");
        String date = date(required(request, "date"));
        Integer subscriber = request.intField("id_subscriber");
        if (subscriber == null || !state.subscribers.containsKey(subscriber)) {
            throw new Refusal(400, "INVALID_SUBSCRIBER", "No subscriber " + request.field("id_subscriber"));
        }
        int id = 1;
        for (int used : state.privateEvents.keySet()) {
            id = Math.max(id, used + 1);
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("title", title);
        event.addProperty("description", description == null ? "" : description);
        event.addProperty("date", date);
        event.addProperty("id_subscriber", subscriber);
        state.privateEvents.put(id, event);
        return Reply.json(event);
    }

    private Reply updatePrivateEvent(Request request) {
        JsonObject event = find(request);
        if (request.body().has("title")) {
            event.addProperty("title", required(request, "title"));
        }
        if (request.body().has("description")) {
            event.addProperty("description", request.field("description"));
        }
        if (request.body().has("date")) {
            event.addProperty("date", date(required(request, "date")));
        }
        return Reply.json(event);
    }

    private Reply deletePrivateEvent(Request request) {
        state.privateEvents.remove(find(request).get("id").getAsInt());
        return Reply.bytes("application/json", new byte[0]);
    }

    private JsonObject find(Request request) {
        int id = request.intParam("id", "NOT_FOUND");
        JsonObject event = state.privateEvents.get(id);
        if (event == null) {
            throw new Refusal(404, "NOT_FOUND", "No event with id " + id);
        }
        return event;
    }

    private static String required(Request request, String name) {
        String value = request.field(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refusal(400, "MISSING_FIELD", "Missing field: " + name);
        }
        return value.trim();
    }

    /** The date in DATE_FORMAT, read in either of the two forms; refused with 400 otherwise. */
    private static String date(String text) {
        for (String format : new String[]{DATE_FORMAT, DJANGO_DATE_FORMAT}) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(parser.parse(text));
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new Refusal(400, "BAD_DATE", "Not a date: " + text);
    }
}
