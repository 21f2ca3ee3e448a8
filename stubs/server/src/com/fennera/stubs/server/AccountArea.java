// Stand-in for the app's backend: accounts (log in, sign up, profile update, registration form, forgotten password).
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import static com.fennera.stubs.server.State.text;

/**
 * The calls of the account screens, on the subscribers of {@link State#subscribers} (seeded from
 * subscribers.json) and the forms of forms.json:
 * <ul>
 * <li>POST login {app_id, email, password, uid, os}: checks the e-mail and password, binds a new session
 * token to the device of that uid (registered by POST devices, or a new one) and answers the subscriber
 * with device{session_token, device_id}; an unknown e-mail or a wrong password: WRONG_CREDENTIALS;</li>
 * <li>POST iscritti without subscriber_id: sign-up with the fields of the registration form (required
 * ones checked, the e-mail new: EMAIL_ALREADY_USED); with subscriber_id: an update under the session
 * token (INVALID_SESSION), merging the fields and info, a base64_image becoming the profile image; both
 * answer the whole subscriber;</li>
 * <li>GET clienti/{id}/forms?name=: [form], [] for an unknown name;</li>
 * <li>POST iscritti/password {email, app_id}: {email} when the e-mail is known, {} when not;</li>
 * <li>GET iscritti/{id}/foto/...: the profile image a subscriber sent (the app appends a size suffix).</li>
 * </ul>
 */
final class AccountArea implements Area {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The subscriber's own keys; every other value of a form lives in "info". */
    private static final String[] OWN_KEYS = {"name", "surname", "email", "password"};
    /** Stored, never sent back. */
    private static final String PASSWORD = "password";
    private static final String PHOTO = "base64_image";

    private final State state;
    private final JsonObject forms;
    private int photoVersion;

    AccountArea(State state) {
        this.state = state;
        JsonElement formsJson = state.read("forms.json");
        this.forms = formsJson == null ? new JsonObject() : formsJson.getAsJsonObject();
    }

    @Override
    public void register(Router router) {
        router.post("login", this::login);
        router.post("iscritti", this::saveSubscriber);
        router.get("clienti/{id}/forms", this::form);
        router.post("iscritti/password", this::forgotPassword);
        router.get("iscritti/{id}/foto/*", this::photo);
    }

    private void requireApp(Request request) {
        Integer appId = request.intField("app_id");
        if (appId == null || appId != state.appId()) {
            throw new Refusal("APP_NOT_FOUND", "No app with id " + request.field("app_id"));
        }
    }

    private JsonObject subscriberByEmail(String email) {
        if (email == null) return null;
        for (JsonObject s : state.subscribers.values()) {
            if (email.trim().equalsIgnoreCase(s.get("email").getAsString())) return s;
        }
        return null;
    }

    private Reply login(Request request) {
        requireApp(request);
        JsonObject subscriber = subscriberByEmail(request.field("email"));
        String password = request.field("password");
        if (subscriber == null || password == null || !password.equals(subscriber.get(PASSWORD).getAsString())) {
            throw new Refusal("WRONG_CREDENTIALS", "Wrong e-mail or password");
        }
        String uid = request.field("uid");
        State.Device device = state.deviceByUid(uid);
        if (device == null) {
            device = state.newDevice();
            device.uid = uid;
        }
        int id = subscriber.get("subscriber_id").getAsInt();
        device.subscriberId = id;
        String token = state.openSession(device);
        state.subscriberSessions.put(token, id);
        return Reply.ok(answer(subscriber, device, token));
    }

    /** The subscriber as the app reads it: without password and photo, with the session when there is one. */
    private JsonObject answer(JsonObject subscriber, State.Device device, String token) {
        JsonObject copy = subscriber.deepCopy();
        copy.remove(PASSWORD);
        copy.remove(PHOTO);
        if (device != null) {
            JsonObject d = new JsonObject();
            d.addProperty("session_token", token);
            d.addProperty("device_id", String.valueOf(device.deviceId));
            copy.add("device", d);
        }
        return copy;
    }

    private Reply saveSubscriber(Request request) {
        if (request.field("subscriber_id") == null) {
            return signup(request);
        }
        JsonObject subscriber = state.requireSubscriber(request);
        JsonObject body = request.body();
        String email = text(body, "email");
        if (!email.isEmpty()) {
            JsonObject owner = subscriberByEmail(email);
            if (owner != null && owner != subscriber) {
                throw new Refusal("EMAIL_ALREADY_USED", "E-mail already registered: " + email);
            }
        }
        for (String key : OWN_KEYS) {
            String value = text(body, key);
            if (!value.isEmpty()) {
                subscriber.addProperty(key, key.equals("email") ? value.toLowerCase(Locale.ROOT) : value);
            }
        }
        JsonObject info = subscriber.getAsJsonObject("info");
        for (Entry<String, JsonElement> e : info(body).entrySet()) {
            info.add(e.getKey(), e.getValue());
        }
        storePhoto(subscriber, text(body, PHOTO));
        String token = request.field("session_token");
        return Reply.ok(answer(subscriber, state.deviceBySession(token), token));
    }

    private Reply signup(Request request) {
        requireApp(request);
        JsonObject body = request.body();
        JsonObject form = forms.getAsJsonObject("registrazione");
        JsonObject info = info(body);
        for (JsonElement f : form.getAsJsonArray("fields")) {
            JsonObject field = f.getAsJsonObject();
            String name = field.get("name").getAsString();
            String type = field.get("type").getAsString();
            String value = body.has(name) ? text(body, name) : text(info, name).trim();
            boolean empty = value.trim().isEmpty() || (type.equals("checkbox") && !value.equals("1"))
                    || (type.equals("multiselect") && value.replaceAll("\\s", "").equals("[]"));
            if (empty && field.get("nullable").getAsInt() != 1) {
                throw new Refusal("MISSING_FIELD", "Missing field: " + name);
            }
            if (type.equals("email") && !empty && !EMAIL.matcher(value.trim()).matches()) {
                throw new Refusal("INVALID_EMAIL", "Not an e-mail address: " + value);
            }
        }
        String email = text(body, "email").trim().toLowerCase(Locale.ROOT);
        if (subscriberByEmail(email) != null) {
            throw new Refusal("EMAIL_ALREADY_USED", "E-mail already registered: " + email);
        }
        int id = 100;
        for (int existing : state.subscribers.keySet()) {
            id = Math.max(id, existing);
        }
        id++;
        JsonObject subscriber = new JsonObject();
        subscriber.addProperty("subscriber_id", id);
        subscriber.addProperty("app_id", state.appId());
        for (String key : OWN_KEYS) {
            subscriber.addProperty(key, text(body, key));
        }
        subscriber.addProperty("email", email);
        JsonObject image = new JsonObject();
        image.addProperty("url", state.baseUrl + "/images/iscritti/" + id + "/");
        subscriber.add("image", image);
        JsonObject permissions = new JsonObject();
        for (String p : new String[]{"canopen_adminconsole", "canopen_optimum", "fidelity_saldo_read",
                "fidelity_saldo_add", "fidelity_saldo_sub", "fidelity_async_operations", "fidelity_list_extended",
                "fidelity_change_discount_to_charge", "can_viewcalendar"}) {
            permissions.addProperty(p, 0);
        }
        subscriber.add("permissions", permissions);
        subscriber.add("info", info);
        storePhoto(subscriber, text(body, PHOTO));
        state.subscribers.put(id, subscriber);
        return Reply.ok(answer(subscriber, null, null));
    }

    /** A Base64 JPEG becomes the subscriber's profile image, served under a new URL. */
    private void storePhoto(JsonObject subscriber, String base64) {
        if (base64.trim().isEmpty()) return;
        try {
            Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Refusal("BAD_IMAGE", "The image is not Base64");
        }
        subscriber.addProperty(PHOTO, base64);
        JsonObject image = new JsonObject();
        image.addProperty("url", state.baseUrl + "/iscritti/" + subscriber.get("subscriber_id").getAsInt()
                + "/foto/" + (++photoVersion) + "/");
        subscriber.add("image", image);
    }

    private Reply photo(Request request) {
        JsonObject subscriber = state.subscribers.get(request.intParam("id", "NOT_FOUND"));
        if (subscriber == null || !subscriber.has(PHOTO)) {
            throw new Refusal(404, "NOT_FOUND", "No profile image");
        }
        return Reply.bytes("image/jpeg", Base64.getMimeDecoder().decode(subscriber.get(PHOTO).getAsString()));
    }

    private Reply form(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        String name = request.query("name");
        if (name == null || name.isEmpty()) {
            throw new Refusal("MISSING_FIELD", "Missing parameter: name");
        }
        JsonArray result = new JsonArray();
        JsonObject form = forms.getAsJsonObject(name);
        if (form != null) {
            result.add(form.deepCopy());
        }
        return Reply.ok(result);
    }

    private Reply forgotPassword(Request request) {
        requireApp(request);
        JsonObject subscriber = subscriberByEmail(request.requiredField("email"));
        JsonObject result = new JsonObject();
        if (subscriber != null) {
            result.add("email", subscriber.get("email"));
        }
        return Reply.ok(result);
    }

    /** The "info" of a body: an object, or a JSON string of one; values kept as sent. */
    private static JsonObject info(JsonObject body) {
        JsonElement info = body.get("info");
        if (info != null && info.isJsonPrimitive()) {
            info = new JsonParser().parse(info.getAsString());
        }
        return info != null && info.isJsonObject() ? info.getAsJsonObject().deepCopy() : new JsonObject();
    }

    /** A primitive field as text, "" when absent or not a primitive. */}
