// Stand-in for the app's backend: the subscribers' fidelity cards and the card templates.
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.fennera.stubs.server.State.text;

/**
 * The customer's side of the fidelity cards:
 * <ul>
 * <li>GET fidelity?subscriber_id=&amp;session_token=: the caller's cards;</li>
 * <li>POST fidelity {subscriber_id, session_token, template_id, sede_id, type, externalaccountid?}: a new
 * card of that template at that sede (a shop: a sede with a code, served by the template), with a fresh
 * card number and no credit; one card per subscriber, sede and template;</li>
 * <li>GET fidelity/{fidelity_id} (a card's url_fidelity): that card now, for its owner only;</li>
 * <li>GET clienti/{id}/cards (the client's "cards" url): the templates, each with the sedi it serves (none:
 * every sede).</li>
 * </ul>
 * Seeded from fidelity.json into {@link State#cardTemplates} and {@link State#fidelities}. A card is
 * stored as {fidelity_id, subscriber_id, template_id, sede_id, type, card_number, externalaccountid,
 * amount (hundredths), discount_to_charge, min_price_for_discount, created, updated, operations: [{
 * fidelity_operation_id, op ("add"|"sub"), addendum (hundredths), executor_id (the subscriber who made
 * it), created}] oldest first}; {@link #cardJson} turns it into what the app reads.
 */
final class FidelityArea implements Area {

    static final List<String> TYPES = Arrays.asList("points", "intpoints", "gift", "charge_discount", "discount");

    private final State state;

    FidelityArea(State state) {
        this.state = state;
        JsonElement seed = state.read("fidelity.json");
        if (seed != null) {
            for (JsonElement t : seed.getAsJsonObject().getAsJsonArray("templates")) {
                state.cardTemplates.add(t.getAsJsonObject());
            }
            for (JsonElement c : seed.getAsJsonObject().getAsJsonArray("cards")) {
                state.fidelities.put(c.getAsJsonObject().get("fidelity_id").getAsInt(), c.getAsJsonObject());
            }
        }
    }

    @Override
    public void register(Router router) {
        router.get("fidelity", this::myCards);
        router.post("fidelity", this::newCard);
        router.get("fidelity/{id}", this::oneCard);
        router.get("clienti/{id}/cards", this::templates);
    }

    private Reply myCards(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        JsonArray result = new JsonArray();
        for (JsonObject card : state.fidelities.values()) {
            if (card.get("subscriber_id").getAsInt() == subscriberId) {
                result.add(cardJson(state, card, request.lang()));
            }
        }
        return Reply.ok(result);
    }

    private Reply oneCard(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        JsonObject card = state.fidelities.get(request.intParam("id", "FIDELITY_NOT_FOUND"));
        if (card == null || card.get("subscriber_id").getAsInt() != subscriberId) {
            throw new Refusal("FIDELITY_NOT_FOUND", "No such card: " + request.param("id"));
        }
        return Reply.ok(cardJson(state, card, request.lang()));
    }

    private Reply newCard(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        Integer templateId = request.intField("template_id");
        Integer sedeId = request.intField("sede_id");
        JsonObject template = templateId == null ? null : template(templateId);
        if (template == null) {
            throw new Refusal("TEMPLATE_NOT_FOUND", "No card template " + request.field("template_id"));
        }
        JsonObject sede = sedeId == null ? null : sede(state, sedeId);
        if (sede == null || text(sede, "code").isEmpty()) {
            throw new Refusal("SEDE_NOT_FOUND", "No shop " + request.field("sede_id"));
        }
        JsonArray served = template.getAsJsonArray("sedi");
        if (served != null && served.size() > 0 && !served.contains(new JsonPrimitive(sedeId))) {
            throw new Refusal("TEMPLATE_NOT_AVAILABLE", "Template " + templateId + " is not given at sede " + sedeId);
        }
        String type = request.field("type");
        if (type == null || type.isEmpty()) {
            type = "points";
        }
        if (!TYPES.contains(type)) {
            throw new Refusal("INVALID_TYPE", "Unknown card type: " + type);
        }
        int id = 1;
        for (JsonObject card : state.fidelities.values()) {
            if (card.get("subscriber_id").getAsInt() == subscriberId && card.get("sede_id").getAsInt() == sedeId
                    && card.get("template_id").getAsInt() == templateId) {
                throw new Refusal("FIDELITY_EXISTS", "There is already such a card: " + card.get("card_number").getAsString());
            }
            id = Math.max(id, card.get("fidelity_id").getAsInt() + 1);
        }
        String now = now();
        JsonObject card = new JsonObject();
        card.addProperty("fidelity_id", id);
        card.addProperty("subscriber_id", subscriberId);
        card.addProperty("template_id", templateId);
        card.addProperty("sede_id", sedeId);
        card.addProperty("type", type);
        card.addProperty("card_number", String.format(Locale.US, "26%03d%08d", sedeId, id));
        String external = request.field("externalaccountid");
        card.addProperty("externalaccountid", external == null ? "" : external);
        card.addProperty("amount", 0);
        card.addProperty("discount_to_charge", 0);
        card.addProperty("min_price_for_discount", 0);
        card.addProperty("created", now);
        card.addProperty("updated", now);
        card.add("operations", new JsonArray());
        state.fidelities.put(id, card);
        return Reply.ok(cardJson(state, card, request.lang()));
    }

    private Reply templates(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject template : state.cardTemplates) {
            result.add(templateJson(state, template, request.lang()));
        }
        return Reply.ok(State.array(result));
    }

    private JsonObject template(int templateId) {
        for (JsonObject t : state.cardTemplates) {
            if (t.get("post_id").getAsInt() == templateId) {
                return t;
            }
        }
        return null;
    }

    /**
     * A stored card as the app reads it: the stored fields, its url_fidelity, its template, its sede (with
     * the shop code), its holder and its operations newest first, each with its executor.
     */
    static JsonObject cardJson(State state, JsonObject card, String lang) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"fidelity_id", "subscriber_id", "template_id", "sede_id", "type", "card_number",
                "externalaccountid", "amount", "discount_to_charge", "min_price_for_discount", "created", "updated"}) {
            if (card.has(key)) {
                json.add(key, card.get(key));
            }
        }
        json.addProperty("url_fidelity", state.baseUrl + "/fidelity/" + card.get("fidelity_id").getAsInt());
        for (JsonObject t : state.cardTemplates) {
            if (t.get("post_id").getAsInt() == card.get("template_id").getAsInt()) {
                json.add("template", templateJson(state, t, lang));
            }
        }
        JsonObject sede = sede(state, card.get("sede_id").getAsInt());
        JsonObject sedeJson = new JsonObject();
        if (sede != null) {
            sede = State.localized(sede, lang).getAsJsonObject();
            for (String key : new String[]{"post_id", "titolo", "titolo_it", "titolo_en", "address", "code"}) {
                if (sede.has(key)) {
                    sedeJson.add(key, sede.get(key));
                }
            }
        }
        json.add("sede", sedeJson);
        json.add("subscriber", subscriberJson(state, card.get("subscriber_id").getAsInt()));
        JsonArray operations = new JsonArray();
        JsonArray stored = card.getAsJsonArray("operations");
        for (int i = stored.size() - 1; i >= 0; i--) {
            JsonObject op = stored.get(i).getAsJsonObject();
            JsonObject opJson = new JsonObject();
            for (String key : new String[]{"fidelity_operation_id", "op", "addendum", "created"}) {
                opJson.add(key, op.get(key));
            }
            opJson.add("subscriber", subscriberJson(state, op.get("executor_id").getAsInt()));
            operations.add(opJson);
        }
        json.add("operations", operations);
        return json;
    }

    /** A template in the caller's language, its "sedi" ids replaced by sede posts. */
    static JsonObject templateJson(State state, JsonObject template, String lang) {
        JsonObject json = State.localized(template, lang).getAsJsonObject();
        JsonArray sedi = new JsonArray();
        for (JsonElement id : template.getAsJsonArray("sedi")) {
            JsonObject sede = sede(state, id.getAsInt());
            if (sede == null) {
                sede = new JsonObject();
                sede.addProperty("post_id", id.getAsInt());
                sede.addProperty("tipologia", "scheda");
                sede.addProperty("categoria", "sede");
            }
            sedi.add(State.localized(sede, lang));
        }
        json.add("sedi", sedi);
        return json;
    }

    /** What the app is shown of a subscriber (a card holder or the executor of an operation). */
    static JsonObject subscriberJson(State state, int subscriberId) {
        JsonObject json = new JsonObject();
        json.addProperty("subscriber_id", subscriberId);
        JsonObject s = state.subscribers.get(subscriberId);
        if (s != null) {
            for (String key : new String[]{"name", "surname", "email", "image", "esercente"}) {
                if (s.has(key)) {
                    json.add(key, s.get(key).deepCopy());
                }
            }
        }
        return json;
    }

    /** The sede post with that id, null when there is none. */
    static JsonObject sede(State state, int sedeId) {
        for (JsonObject post : state.posts) {
            if (post.has("post_id") && post.get("post_id").getAsInt() == sedeId && "sede".equals(text(post, "categoria"))) {
                return post;
            }
        }
        return null;
    }

    /** Records an operation on the card, made by that subscriber now; the caller changes the amount. */
    static void recordOperation(State state, JsonObject card, String op, int addendum, int executorId) {
        int operationId = 1;
        for (JsonObject c : state.fidelities.values()) {
            for (JsonElement o : c.getAsJsonArray("operations")) {
                operationId = Math.max(operationId, o.getAsJsonObject().get("fidelity_operation_id").getAsInt() + 1);
            }
        }
        String now = now();
        JsonObject operation = new JsonObject();
        operation.addProperty("fidelity_operation_id", operationId);
        operation.addProperty("op", op);
        operation.addProperty("addendum", addendum);
        operation.addProperty("executor_id", executorId);
        operation.addProperty("created", now);
        card.getAsJsonArray("operations").add(operation);
        card.addProperty("updated", now);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
