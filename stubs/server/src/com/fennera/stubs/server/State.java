// Stand-in for the app's backend: the data it holds, in memory, seeded from stubs/server/data.
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Everything the server holds. Seed files are JSON in the data folder; the text "${base}" in them is
 * replaced with the server's base URL (e.g. http://127.0.0.1:18093/Zero), so absolute URLs (images,
 * pages) follow the port. Handlers run holding this object's lock; code outside a handler (a test)
 * should do the same.
 */
public final class State {

    /** A registered device (POST devices) and the subscriber bound to it by the login, if any. */
    public static final class Device {
        public final int deviceId;
        public String uid;
        /** Push token; kept when a later registration sends none. */
        public String pushToken;
        /** The latest session token issued for this device. */
        public String sessionToken;
        public Integer subscriberId;
        /** The fields of the latest registration (app_version, model, os, lang_code...). */
        public JsonObject fields = new JsonObject();

        Device(int deviceId) {
            this.deviceId = deviceId;
        }
    }

    public final String baseUrl;
    public final File dataDir;

    /** client.json: the client (client_id, app_id, urls, countries). */
    public final JsonObject client;
    /** menus.json: menu code -> root node. */
    public final Map<String, JsonObject> menus = new LinkedHashMap<>();
    /** galleries.json: gallery code -> gallery. */
    public final Map<String, JsonObject> galleries = new LinkedHashMap<>();
    /** pages.json: page name -> {title, body}, served as HTML (and PDF) documents. */
    public final Map<String, JsonObject> pages = new LinkedHashMap<>();
    /** posts.json (optional): every post the client has published. */
    public final List<JsonObject> posts = new ArrayList<>();
    /** notifications.json, filled by NotificationArea: every subscriber's notifications, with their "read" flag. */
    public final List<JsonObject> notifications = new ArrayList<>();
    /** fidelity.json, filled by FidelityArea: card templates (posts of tipologia "card"; "sedi" holds sede ids). */
    public final List<JsonObject> cardTemplates = new ArrayList<>();
    /** fidelity.json, filled by FidelityArea: fidelity_id -> card as stored (FidelityArea.cardJson answers it). */
    public final Map<Integer, JsonObject> fidelities = new LinkedHashMap<>();
    /** calendar.json, filled by CalendarArea: the calendar's yearly public events (posts with ogni_anno_da/_a "MM-dd"). */
    public final List<JsonObject> publicEvents = new ArrayList<>();
    /** calendar.json, filled by CalendarArea: the private-calendar service's events, id -> {id, title, description, date, id_subscriber}. */
    public final Map<Integer, JsonObject> privateEvents = new LinkedHashMap<>();
    /** products.json, filled by EcommerceArea: the shop's products, each with its stocks (prices in cents, qta). */
    public final List<JsonObject> products = new ArrayList<>();
    /** products.json, filled by EcommerceArea: the product features (by "name" in stocks' features_values). */
    public final List<JsonObject> productFeatures = new ArrayList<>();
    /** products.json: the code of the sede that takes every order, "" for none. */
    public String shopMasterCode = "";
    /** orders.json, filled by EcommerceArea: every subscriber's orders as stored, oldest first (see EcommerceArea). */
    public final List<JsonObject> orders = new ArrayList<>();
    /** parking.json, filled by ParkingArea: post_id -> park as stored (a post of tipologia "scheda", categoria "parcheggio"). */
    public final Map<Integer, JsonObject> parks = new LinkedHashMap<>();
    /** parking.json, filled by ParkingArea: sosta_id -> a subscriber's sosta (parking session) as stored, with its periods. */
    public final Map<Integer, JsonObject> soste = new LinkedHashMap<>();

    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Every session token issued -> its device (older tokens of a device stay valid). */
    public final Map<String, Device> sessions = new HashMap<>();
    /** subscribers.json (accounts, see AccountArea): subscriber_id -> subscriber as stored, with "password". */
    public final Map<Integer, JsonObject> subscribers = new LinkedHashMap<>();
    /** Session token issued by a login -> the subscriber_id it acts for (see {@link #requireSubscriber}). */
    public final Map<String, Integer> subscriberSessions = new HashMap<>();

    State(File dataDir, String baseUrl) {
        this.dataDir = dataDir;
        this.baseUrl = baseUrl;
        JsonElement clientJson = read("client.json");
        if (clientJson == null) {
            throw new IllegalStateException("No client.json in " + dataDir.getAbsolutePath()
                    + " (set -D" + BackendServer.DATA_DIR_PROPERTY + "=<folder>)");
        }
        client = clientJson.getAsJsonObject();
        putAll(menus, read("menus.json"));
        putAll(pages, read("pages.json"));
        JsonElement galleryList = read("galleries.json");
        if (galleryList != null) {
            for (JsonElement g : galleryList.getAsJsonArray()) {
                galleries.put(g.getAsJsonObject().get("code").getAsString(), g.getAsJsonObject());
            }
        }
        JsonElement subscriberList = read("subscribers.json");
        if (subscriberList != null) {
            for (JsonElement s : subscriberList.getAsJsonArray()) {
                subscribers.put(s.getAsJsonObject().get("subscriber_id").getAsInt(), s.getAsJsonObject());
            }
        }
        JsonElement postList = read("posts.json");
        if (postList != null) {
            for (JsonElement p : postList.getAsJsonArray()) {
                posts.add(p.getAsJsonObject());
            }
        }
    }

    /** A seed file of the data folder, with ${base} replaced; null when the file does not exist. */
    public JsonElement read(String fileName) {
        File file = new File(dataDir, fileName);
        if (!file.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new JsonParser().parse(text.replace("${base}", baseUrl));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int clientId() {
        return client.get("client_id").getAsInt();
    }

    public int appId() {
        return client.get("app_id").getAsInt();
    }

    public Device deviceByUid(String uid) {
        if (uid == null || uid.isEmpty()) return null;
        for (Device d : devices.values()) {
            if (uid.equals(d.uid)) return d;
        }
        return null;
    }

    /** The device a session token was issued to, null for an unknown token. */
    public Device deviceBySession(String sessionToken) {
        return sessionToken == null ? null : sessions.get(sessionToken);
    }

    public Device newDevice() {
        Device d = new Device(devices.size() + 1);
        devices.put(d.deviceId, d);
        return d;
    }

    /** Issues a new session token for the device and makes it the device's current one. */
    public String openSession(Device device) {
        String token = UUID.randomUUID().toString().replace("-", "");
        device.sessionToken = token;
        sessions.put(token, device);
        return token;
    }

    /**
     * The subscriber a call acts for: its subscriber_id and a session_token (body or query) that a login
     * bound to that subscriber; refused with INVALID_SESSION otherwise.
     */
    public JsonObject requireSubscriber(Request request) {
        Integer id = request.intField("subscriber_id");
        String token = request.field("session_token");
        Integer bound = token == null ? null : subscriberSessions.get(token);
        if (id == null || !id.equals(bound) || !subscribers.containsKey(id)) {
            throw new Refusal("INVALID_SESSION", "No valid session for subscriber " + id);
        }
        return subscribers.get(id);
    }

    /** Fields the server sends in the caller's language: "titolo" is copied from "titolo_<lang>". */
    private static final String[] LOCALIZED = {"titolo", "descrizione"};

    /**
     * A deep copy where every object with "name_it"/"name_<lang>" gets "name" in the caller's language
     * (falling back to Italian, the client's own language), for the names in LOCALIZED.
     */
    public static JsonElement localized(JsonElement element, String lang) {
        JsonElement copy = element.deepCopy();
        localize(copy, lang);
        return copy;
    }

    private static void localize(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) localize(item, lang);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Entry<String, JsonElement> field : o.entrySet()) localize(field.getValue(), lang);
            for (String name : LOCALIZED) {
                JsonElement value = o.get(name + "_" + lang);
                if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) value = o.get(name + "_it");
                if (value != null && !o.has(name)) o.add(name, value);
            }
        }
    }

    private static void putAll(Map<String, JsonObject> map, JsonElement json) {
        if (json == null) return;
        for (Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            map.put(e.getKey(), e.getValue().getAsJsonObject());
        }
    }

    /** A JSON array of the items. */
    /** A field as text, "" when the object or the field is absent or the field is not a plain value. */
    public static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    public static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement i : items) a.add(i);
        return a;
    }
}
