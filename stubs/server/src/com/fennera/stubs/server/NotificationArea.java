// Stand-in for the app's backend: the subscriber's notifications (the client's "iscritto_notifiche" url).
package com.fennera.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * POST notifiche with the subscriber's {subscriber_id, session_token}: the notifications sent to that
 * subscriber, newest first, each as {notify_id, message (in the caller's language), created,
 * payload_android (a JSON string with the pushpath), read (0|1)}. With operation "mark_as_read" and
 * notify_id "1,2" those of the subscriber's notifications are marked read first, and the refreshed list
 * is answered. A session token that a login did not bind to that subscriber is refused (INVALID_SESSION).
 * Seeded from notifications.json into {@link State#notifications}.
 */
final class NotificationArea implements Area {

    private static final String MARK_AS_READ = "mark_as_read";

    private final State state;

    NotificationArea(State state) {
        this.state = state;
        JsonElement seed = state.read("notifications.json");
        if (seed != null) {
            for (JsonElement n : seed.getAsJsonArray()) {
                state.notifications.add(n.getAsJsonObject());
            }
        }
    }

    @Override
    public void register(Router router) {
        router.post("notifiche", this::notifications);
    }

    private Reply notifications(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        String operation = request.field("operation");
        if (MARK_AS_READ.equals(operation)) {
            Set<Integer> ids = parseIds(request.requiredField("notify_id"));
            for (JsonObject n : state.notifications) {
                if (n.get("subscriber_id").getAsInt() == subscriberId && ids.contains(n.get("notify_id").getAsInt())) {
                    n.addProperty("read", 1);
                }
            }
        } else if (operation != null && !operation.isEmpty()) {
            throw new Refusal("UNKNOWN_OPERATION", "Unknown operation: " + operation);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : state.notifications) {
            if (n.get("subscriber_id").getAsInt() == subscriberId) {
                found.add(toReply(n, request.lang()));
            }
        }
        // "yyyy-MM-dd HH:mm:ss" sorts as text.
        found.sort((a, b) -> b.get("created").getAsString().compareTo(a.get("created").getAsString()));
        return Reply.ok(State.array(found));
    }

    private static Set<Integer> parseIds(String list) {
        Set<Integer> ids = new HashSet<>();
        for (String id : list.split(",")) {
            try {
                ids.add(Integer.valueOf(id.trim()));
            } catch (NumberFormatException e) {
                throw new Refusal("BAD_NOTIFY_ID", "Bad notify_id: " + list);
            }
        }
        return ids;
    }

    private static JsonObject toReply(JsonObject n, String lang) {
        JsonObject reply = new JsonObject();
        reply.add("notify_id", n.get("notify_id"));
        JsonElement message = n.get("message_" + lang);
        reply.add("message", message != null ? message : n.get("message_it"));
        reply.add("created", n.get("created"));
        reply.add("payload_android", n.get("payload_android"));
        JsonElement read = n.get("read");
        reply.addProperty("read", read != null ? read.getAsInt() : 0);
        return reply;
    }
}
