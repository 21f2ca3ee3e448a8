// Stand-in for the app's backend: the client's sedi (its shops and other places, with their position).
package com.fennera.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.fennera.stubs.server.State.text;

/**
 * GET|POST clienti/{id}/sedi (the client's "sedi" url): the sede posts (tipologia "scheda", categoria
 * "sede") with address, latitude/longitude, covers, the "tipoattivita" tag and, for a shop, a payload
 * string with its shopConfiguration. Query parameters, as the app sends them:
 * <ul>
 * <li>is_cancelled: absent leaves out the cancelled sedi, "undefined" takes every sede, a number takes
 * the sedi with that value;</li>
 * <li>any other field of a sede (code, esercente_id...): "value" takes the sedi whose field equals it,
 * "[op]value" compares with op one of = &lt;&gt; &lt; &gt; &lt;= &gt;= (a value in single quotes is
 * text: "[&lt;&gt;]''" takes the sedi with a non-empty field);</li>
 * <li>_order_by: "field" or "field DESC" (titolo by default), numbers compared as numbers.</li>
 * </ul>
 * A call that carries a session_token (the app POSTs it when a token is required) is refused unless it is
 * the session of the subscriber_id it names (INVALID_SESSION); subscriber_id alone names the caller.
 * Each sede goes out in the caller's language ("tags" from tags_&lt;lang&gt;) with its this_url, the
 * post call of PostsArea. Seeded from sedi.json {sedi: [...], pages: {name: {title, body}}} into
 * {@link State#posts} (where the shop and the fidelity cards find them) and {@link State#pages} (the
 * shops' terms of service).
 */
final class SediArea implements Area {

    private static final String CANCELLED = "is_cancelled";
    private static final String ORDER_BY = "_order_by";
    private static final String ANY = "undefined";
    /** Query parameters the app adds that are not filters. */
    private static final List<String> NOT_FILTERS = Arrays.asList(
            "lang_code", "subscriber_id", "session_token", ORDER_BY, CANCELLED);

    private final State state;

    SediArea(State state) {
        this.state = state;
        JsonElement seed = state.read("sedi.json");
        if (seed != null) {
            for (JsonElement s : seed.getAsJsonObject().getAsJsonArray("sedi")) {
                state.posts.add(s.getAsJsonObject());
            }
            JsonElement pages = seed.getAsJsonObject().get("pages");
            if (pages != null) {
                for (Map.Entry<String, JsonElement> page : pages.getAsJsonObject().entrySet()) {
                    state.pages.put(page.getKey(), page.getValue().getAsJsonObject());
                }
            }
        }
    }

    @Override
    public void register(Router router) {
        router.getOrPost("clienti/{id}/sedi", this::sedi);
    }

    private Reply sedi(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        String token = request.field("session_token");
        if (token != null && !token.isEmpty()) {
            state.requireSubscriber(request);
        }
        String lang = request.lang();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : state.posts) {
            if ("scheda".equals(text(post, "tipologia")) && "sede".equals(text(post, "categoria"))
                    && matches(post, request.query())) {
                JsonObject sede = State.localized(post, lang).getAsJsonObject();
                JsonElement tags = post.get("tags_" + lang);
                if (tags == null) {
                    tags = post.get("tags_it");
                }
                if (tags != null && !sede.has("tags")) {
                    sede.add("tags", tags);
                }
                sede.addProperty("this_url", state.baseUrl + "/contenuti/" + post.get("post_id").getAsInt());
                found.add(sede);
            }
        }
        String orderBy = request.query(ORDER_BY);
        if (orderBy == null || orderBy.trim().isEmpty()) {
            orderBy = "titolo";
        }
        String[] order = orderBy.trim().split("\\s+");
        final String field = order[0];
        Comparator<JsonObject> comparator = new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return compareValues(text(a, field), text(b, field));
            }
        };
        if (order.length > 1 && order[1].equalsIgnoreCase("DESC")) {
            comparator = comparator.reversed();
        }
        found.sort(comparator);
        return Reply.ok(State.array(found));
    }

    /** Whether the sede passes is_cancelled and the field filters of the query. */
    private static boolean matches(JsonObject sede, Map<String, String> query) {
        String cancelled = query.get(CANCELLED);
        if (cancelled == null || cancelled.isEmpty()) {
            cancelled = "[=]0";
        }
        if (!ANY.equals(cancelled) && !test(text(sede, CANCELLED).isEmpty() ? "0" : text(sede, CANCELLED), cancelled)) {
            return false;
        }
        for (Map.Entry<String, String> filter : query.entrySet()) {
            if (!NOT_FILTERS.contains(filter.getKey()) && !test(text(sede, filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** value against a filter: "x" (equal) or "[op]x", x in single quotes being text. */
    private static boolean test(String value, String filter) {
        String op = "=";
        String operand = filter;
        if (filter.startsWith("[")) {
            int end = filter.indexOf(']');
            if (end < 0) {
                throw new Refusal("BAD_FILTER", "Bad filter: " + filter);
            }
            op = filter.substring(1, end);
            operand = filter.substring(end + 1);
        }
        if (operand.length() >= 2 && operand.startsWith("'") && operand.endsWith("'")) {
            operand = operand.substring(1, operand.length() - 1);
        }
        int c = compareValues(value, operand);
        switch (op) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            case ">=": return c >= 0;
            default: throw new Refusal("BAD_FILTER", "Unknown operator in filter: " + filter);
        }
    }

    /** Numbers as numbers, anything else as text without regard to case. */
    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT));
        }
    }
}
