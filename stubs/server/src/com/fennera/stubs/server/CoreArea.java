// Stand-in for the app's backend: core calls (client, devices, menu, galleries, images, pages).
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The calls the app makes while starting and drawing its menu:
 * <ul>
 * <li>GET clienti/{id}: the client with its urls and countries (unknown id: CLIENT_NOT_FOUND);</li>
 * <li>POST devices: registers or updates the device by uid, answers {device_id, session_token} with a new
 * session token each time;</li>
 * <li>GET clienti/{id}/menus?code=: [root node] of that menu, [] for an unknown code;</li>
 * <li>GET clienti/{id}/gallerie?code=: [gallery], [] for an unknown code;</li>
 * <li>GET images/...: a placeholder PNG for any image URL (the app appends a size suffix and ?_dc=);</li>
 * <li>GET pagine/{name}.html (and .pdf): a page of pages.json.</li>
 * </ul>
 */
final class CoreArea implements Area {

    private static final String CALENDAR_TYPE = "calendar_list";
    private static final int CALENDAR_MONTHS = 12;

    private final State state;
    private byte[] placeholderPng;

    CoreArea(State state) {
        this.state = state;
    }

    @Override
    public void register(Router router) {
        router.get("clienti/{id}", this::client);
        router.post("devices", this::saveDevice);
        router.get("clienti/{id}/menus", this::menu);
        router.get("clienti/{id}/gallerie", this::gallery);
        router.get("images/*", request -> Reply.bytes("image/png", placeholderPng()));
        router.get("pagine/{name}", this::page);
    }

    private void requireClient(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
    }

    private Reply client(Request request) {
        requireClient(request);
        return Reply.ok(State.localized(state.client, request.lang()));
    }

    private Reply saveDevice(Request request) {
        Integer appId = request.intField("app_id");
        if (appId == null) {
            throw new Refusal("MISSING_FIELD", "Missing field: app_id");
        }
        if (appId != state.appId()) {
            throw new Refusal("APP_NOT_FOUND", "No app with id " + appId);
        }
        String uid = request.field("uid");
        State.Device device = state.deviceByUid(uid);
        if (device == null) {
            device = state.newDevice();
            device.uid = uid;
        }
        device.fields = request.body().deepCopy();
        String token = request.field("token");
        if (token != null && !token.isEmpty()) {
            device.pushToken = token;
        }
        JsonObject result = new JsonObject();
        result.addProperty("device_id", device.deviceId);
        result.addProperty("session_token", state.openSession(device));
        return Reply.ok(result);
    }

    private Reply menu(Request request) {
        requireClient(request);
        String code = request.query("code");
        if (code == null || code.isEmpty()) {
            throw new Refusal("MISSING_FIELD", "Missing parameter: code");
        }
        JsonArray result = new JsonArray();
        JsonObject root = state.menus.get(code);
        if (root != null) {
            JsonObject copy = State.localized(root, request.lang()).getAsJsonObject();
            prepareNode(copy, 0);
            result.add(copy);
        }
        return Reply.ok(result);
    }

    /** Sets each node's level from its depth and fills the months of calendar nodes that name none. */
    private static void prepareNode(JsonObject node, int level) {
        node.addProperty("level", level);
        JsonElement type = node.get("type");
        if (type != null && CALENDAR_TYPE.equals(type.getAsString())) {
            fillCalendarMonths(node);
        }
        JsonArray children = node.getAsJsonArray("menu");
        if (children != null) {
            for (JsonElement child : children) {
                prepareNode(child.getAsJsonObject(), level + 1);
            }
        }
    }

    /**
     * A calendar payload without months gets the current month and the following ones, each with its
     * header background (drawable calendar_bg_<english month name>) and its first day.
     */
    private static void fillCalendarMonths(JsonObject node) {
        JsonElement raw = node.get("payload");
        boolean asString = raw != null && raw.isJsonPrimitive();
        JsonObject payload = raw == null ? new JsonObject()
                : asString ? new JsonParser().parse(raw.getAsString()).getAsJsonObject() : raw.getAsJsonObject();
        JsonArray months = payload.getAsJsonArray("months");
        if (months != null && months.size() > 0) return;

        months = new JsonArray();
        String[] names = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < CALENDAR_MONTHS; i++) {
            JsonObject month = new JsonObject();
            month.addProperty("backgroundImage", "calendar_bg_" + names[c.get(Calendar.MONTH)].toLowerCase(Locale.ENGLISH));
            month.addProperty("headerStartingDate", day.format(c.getTime()));
            months.add(month);
            c.add(Calendar.MONTH, 1);
        }
        payload.add("months", months);
        if (asString) {
            node.addProperty("payload", payload.toString());
        } else {
            node.add("payload", payload);
        }
    }

    private Reply gallery(Request request) {
        requireClient(request);
        String code = request.query("code");
        if (code == null || code.isEmpty()) {
            throw new Refusal("MISSING_FIELD", "Missing parameter: code");
        }
        // An unknown code answers an empty list: the app logs "Gallery not found" and keeps its
        // slideshow empty, where a failure would also show a network-error toast.
        JsonArray result = new JsonArray();
        JsonObject gallery = state.galleries.get(code);
        if (gallery != null) {
            result.add(State.localized(gallery, request.lang()));
        }
        return Reply.ok(result);
    }

    private Reply page(Request request) {
        String name = request.param("name");
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "html" : name.substring(dot + 1);
        JsonObject page = state.pages.get(dot < 0 ? name : name.substring(0, dot));
        if (page == null || !(ext.equals("html") || ext.equals("pdf"))) {
            throw new Refusal(404, "NOT_FOUND", "No such page: " + name);
        }
        String title = page.get("title").getAsString();
        if (ext.equals("pdf")) {
            return Reply.bytes("application/pdf", pdf(title));
        }
        return Reply.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n"
                + page.get("body").getAsString() + "\n</body></html>\n");
    }

    /** 96x64 PNG: a green disc on a light background, built once. */
    private byte[] placeholderPng() throws IOException {
        if (placeholderPng == null) {
            int w = 96, h = 64;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int dx = x - w / 2, dy = y - h / 2;
                    image.setRGB(x, y, dx * dx + dy * dy <= 24 * 24 ? 0x2E7D32 : 0xE8F5E9);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", out)) {
                throw new UncheckedIOException(new IOException("No PNG writer"));
            }
            placeholderPng = out.toByteArray();
        }
        return placeholderPng;
    }

    /** A one-page PDF showing the text (Latin-1; other characters become '?'). */
    private static byte[] pdf(String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 20 Tf 72 760 Td (" + escaped + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
