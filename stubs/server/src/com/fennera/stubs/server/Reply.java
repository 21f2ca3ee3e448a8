// Stand-in for the app's backend: what a handler answers (status, content type, bytes).
package com.fennera.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Replies. The app's calls get the envelope {@code {"success":true,"result":...}} ({@link #ok}) or
 * {@code {"success":false,"errorCode":...,"errorMessage":...}} ({@link #failure}); services that answer
 * bare JSON use {@link #json}.
 */
public final class Reply {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";

    public final int status;
    public final String contentType;
    public final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** Success envelope; result is a JsonElement or any object Gson can turn into one. */
    public static Reply ok(Object result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", true);
        envelope.add("result", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        return json(envelope);
    }

    /** Failure envelope with an HTTP status (200 for a refusal the app should read, 404 for no such call). */
    public static Reply failure(int status, String errorCode, String errorMessage) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", false);
        envelope.addProperty("errorCode", errorCode);
        envelope.addProperty("errorMessage", errorMessage);
        return new Reply(status, JSON, GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** Bare JSON, no envelope. */
    public static Reply json(JsonElement json) {
        return new Reply(200, JSON, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }
}
