// Stand-in for the app's backend: the merchant's side of the fidelity cards (balances, operations, report).
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The merchant's side of the fidelity cards, for a subscriber whose esercente is enabled; the cards he
 * reaches are those of his esercente's sedi (sede posts with his esercente_id):
 * <ul>
 * <li>GET fidelity/saldo?subscriber_id=&amp;session_token=&amp;card_number=: that card (its number matched
 * without regard to case) as {@link FidelityArea#cardJson} makes it, in an array (empty: no such card);
 * without card_number, every card of his sedi. The app reads the list with a streaming reader that takes
 * only the envelope's keys. Needs the permission fidelity_saldo_read;</li>
 * <li>POST fidelity/saldo {subscriber_id, session_token, card_number, addendum | discount_to_charge}: an
 * addendum (hundredths, signed) moves the card's amount (fidelity_saldo_add to add, fidelity_saldo_sub to
 * take away; on a discount card, where the amount is the percentage times 100, fidelity_saldo_add) and
 * never below 0 (a discount never past 100%); discount_to_charge (0..100, fidelity_change_discount_to_charge)
 * sets the card's discount to charge. Either is recorded as an operation of the card with the caller as
 * executor (op "add", "sub" or "discount_to_charge"), and the answer is {success, result: the card};</li>
 * <li>POST extensions/report/index.php, form field json (the app's report: users with their operations in
 * the range, totals, datefrom, dateto, reportdate): that report as an HTML page.</li>
 * </ul>
 */
final class MerchantFidelityArea implements Area {

    private final State state;

    MerchantFidelityArea(State state) {
        this.state = state;
    }

    @Override
    public void register(Router router) {
        router.get("fidelity/saldo", this::cards);
        router.post("fidelity/saldo", this::operation);
        router.post("extensions/report/index.php", this::report);
    }

    private Reply cards(Request request) {
        int esercenteId = merchant(request, "fidelity_saldo_read");
        String cardNumber = request.field("card_number");
        JsonArray result = new JsonArray();
        if (cardNumber != null) {
            JsonObject card = card(esercenteId, cardNumber);
            if (card != null) {
                result.add(FidelityArea.cardJson(state, card, request.lang()));
            }
        } else {
            for (JsonObject card : state.fidelities.values()) {
                if (ofEsercente(card, esercenteId)) {
                    result.add(FidelityArea.cardJson(state, card, request.lang()));
                }
            }
        }
        return Reply.ok(result);
    }

    private Reply operation(Request request) {
        JsonObject caller = state.requireSubscriber(request);
        int esercenteId = merchant(request, null);
        JsonObject card = card(esercenteId, request.requiredField("card_number"));
        if (card == null) {
            throw new Refusal("FIDELITY_NOT_FOUND", "No card " + request.field("card_number") + " at your sedi");
        }
        String op;
        int addendum = 0;
        if (request.field("discount_to_charge") != null) {
            requirePermission(caller, "fidelity_change_discount_to_charge");
            Integer discount = request.intField("discount_to_charge");
            if (discount == null || discount < 0 || discount > 100) {
                throw new Refusal("INVALID_DISCOUNT", "A discount to charge goes from 0 to 100: " + request.field("discount_to_charge"));
            }
            card.addProperty("discount_to_charge", discount);
            op = "discount_to_charge";
        } else {
            Integer value = request.intField("addendum");
            if (value == null || value == 0) {
                throw new Refusal("INVALID_ADDENDUM", "Not an amount to add or take away: " + request.field("addendum"));
            }
            addendum = value;
            boolean discountCard = "discount".equals(card.get("type").getAsString());
            requirePermission(caller, discountCard || addendum > 0 ? "fidelity_saldo_add" : "fidelity_saldo_sub");
            long amount = card.get("amount").getAsLong() + addendum;
            if (amount < 0) {
                throw new Refusal("INSUFFICIENT_CREDIT", "The card holds only " + card.get("amount").getAsLong());
            }
            if (discountCard && amount > 10000) {
                throw new Refusal("INVALID_DISCOUNT", "A discount goes up to 100%");
            }
            card.addProperty("amount", amount);
            op = addendum > 0 ? "add" : "sub";
        }
        FidelityArea.recordOperation(state, card, op, addendum, caller.get("subscriber_id").getAsInt());
        return Reply.ok(FidelityArea.cardJson(state, card, request.lang()));
    }

    private Reply report(Request request) {
        JsonObject report;
        try {
            report = new JsonParser().parse(form(request.rawBody()).getOrDefault("json", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "INVALID_REPORT", "The field json is not a report");
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Report fidelity</title>"
                + "<style>body{font-family:sans-serif}table{border-collapse:collapse;width:100%}"
                + "td,th{border:1px solid #999;padding:4px;text-align:left}</style></head>\n<body>\n");
        html.append("<h1>Report fidelity</h1>\n<p>Dal ").append(text(report, "datefrom")).append(" al ")
                .append(text(report, "dateto")).append(" &middot; redatto il ").append(text(report, "reportdate")).append("</p>\n");
        JsonArray users = report.has("users") && report.get("users").isJsonArray() ? report.getAsJsonArray("users") : new JsonArray();
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            html.append("<h2>").append(text(user, "username")).append("</h2>\n<p>").append(text(user, "email"))
                    .append(" &middot; carta ").append(text(user, "cardnumber")).append(" dal ").append(text(user, "created"))
                    .append(" &middot; saldo ").append(text(user, "credit")).append("</p>\n");
            html.append("<table>\n<tr><th>Data</th><th>Operazione</th><th>Importo</th><th>Eseguita da</th></tr>\n");
            JsonArray operations = user.has("operations") && user.get("operations").isJsonArray()
                    ? user.getAsJsonArray("operations") : new JsonArray();
            for (JsonElement o : operations) {
                JsonObject operation = o.getAsJsonObject();
                html.append("<tr><td>").append(text(operation, "date")).append("</td><td>").append(text(operation, "optype"))
                        .append("</td><td>").append(text(operation, "amount")).append("</td><td>")
                        .append(text(operation, "authorname")).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        html.append("<h2>Totali</h2>\n<table>\n<tr><th>Credito caricato</th><td>").append(text(report, "total_addcredit"))
                .append("</td></tr>\n<tr><th>Credito scaricato</th><td>").append(text(report, "total_subcredit"))
                .append("</td></tr>\n<tr><th>Punti caricati</th><td>").append(text(report, "total_addpoints"))
                .append("</td></tr>\n<tr><th>Punti scaricati</th><td>").append(text(report, "total_subpoints"))
                .append("</td></tr>\n</table>\n</body></html>\n");
        return Reply.html(html.toString());
    }

    /**
     * The esercente_id of the caller: a subscriber with a valid session whose esercente is enabled, and who
     * holds the permission when one is named; refused otherwise.
     */
    private int merchant(Request request, String permission) {
        JsonObject caller = state.requireSubscriber(request);
        JsonObject esercente = caller.has("esercente") && caller.get("esercente").isJsonObject()
                ? caller.getAsJsonObject("esercente") : null;
        if (esercente == null || !esercente.has("esercente_id") || !"1".equals(text(esercente, "enabled"))) {
            throw new Refusal("NOT_A_MERCHANT", "Subscriber " + caller.get("subscriber_id").getAsInt() + " is not a merchant");
        }
        if (permission != null) {
            requirePermission(caller, permission);
        }
        return esercente.get("esercente_id").getAsInt();
    }

    private static void requirePermission(JsonObject subscriber, String permission) {
        JsonObject permissions = subscriber.has("permissions") && subscriber.get("permissions").isJsonObject()
                ? subscriber.getAsJsonObject("permissions") : new JsonObject();
        if (!"1".equals(text(permissions, permission))) {
            throw new Refusal("PERMISSION_DENIED", "Missing permission " + permission);
        }
    }

    /** The card of the esercente's sedi with that number, whatever its case; null when there is none. */
    private JsonObject card(int esercenteId, String cardNumber) {
        for (JsonObject card : state.fidelities.values()) {
            if (card.get("card_number").getAsString().equalsIgnoreCase(cardNumber.trim()) && ofEsercente(card, esercenteId)) {
                return card;
            }
        }
        return null;
    }

    private boolean ofEsercente(JsonObject card, int esercenteId) {
        JsonObject sede = FidelityArea.sede(state, card.get("sede_id").getAsInt());
        return sede != null && String.valueOf(esercenteId).equals(text(sede, "esercente_id"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // a field that is not form-encoded is left out
                }
            }
        }
        return form;
    }

    /** A field as text, HTML-escaped; "" when absent. */
    private static String text(JsonObject o, String name) {
        return State.text(o, name).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
