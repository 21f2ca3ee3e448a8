// Stand-in for the app's backend: one incoming call (path params, query, JSON body).
package com.fennera.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call as a handler sees it. The query keeps the first value of each key (the app may send lang_code
 * twice). The body is parsed as a JSON object when it is one; {@link #rawBody} keeps the text.
 */
public final class Request {

    public static final String DEFAULT_LANG = "it";

    public final String method;
    /** Decoded path from the server root, e.g. "/Zero/clienti/7". */
    public final String path;
    private final Map<String, String> params;
    private final Map<String, String> query;
    private final String rawBody;
    private final JsonObject body;

    Request(String method, String path, Map<String, String> params, String rawQuery, byte[] rawBody) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.query = parseQuery(rawQuery);
        this.rawBody = new String(rawBody, StandardCharsets.UTF_8);
        this.body = parseBody(this.rawBody);
    }

    /** A path segment matched by "{name}" (or "*"). */
    public String param(String name) {
        return params.get(name);
    }

    /** A numeric path segment; anything else is refused with notFoundCode. */
    public int intParam(String name, String notFoundCode) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            throw new Refusal(notFoundCode, "Not found: " + params.get(name));
        }
    }

    public String query(String name) {
        return query.get(name);
    }

    public Map<String, String> query() {
        return Collections.unmodifiableMap(query);
    }

    /** The lang_code the app adds to every call, "it" when absent. */
    public String lang() {
        String lang = query.get("lang_code");
        if (lang == null || lang.isEmpty()) {
            lang = field("lang_code");
        }
        return lang == null || lang.isEmpty() ? DEFAULT_LANG : lang;
    }

    /** The parsed JSON body, an empty object when there is none or it is not an object. */
    public JsonObject body() {
        return body;
    }

    public String rawBody() {
        return rawBody;
    }

    /**
     * A field of the body as a string (numbers and booleans as their text), else the query value of the
     * same name, else null. The app sends some ids as numbers and others as strings, and puts
     * session_token/subscriber_id in the body for POST and in the query for GET.
     */
    public String field(String name) {
        JsonElement e = body.get(name);
        if (e != null && e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return query.get(name);
    }

    /** {@link #field} as an int, null when absent or not a number. */
    public Integer intField(String name) {
        String value = field(name);
        if (value == null) return null;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@link #field}, refused with MISSING_FIELD when absent or empty. */
    public String requiredField(String name) {
        String value = field(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal("MISSING_FIELD", "Missing field: " + name);
        }
        return value;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                key = URLDecoder.decode(key, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep the raw text
            }
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static JsonObject parseBody(String text) {
        if (text.trim().startsWith("{")) {
            try {
                JsonElement e = new JsonParser().parse(text);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refusal(400, "BAD_JSON", "The body is not valid JSON");
            }
        }
        return new JsonObject();
    }
}
