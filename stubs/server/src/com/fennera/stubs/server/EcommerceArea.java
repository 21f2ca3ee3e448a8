// Stand-in for the app's backend: the shop's catalogue (products with their stocks, features, shops).
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fennera.stubs.server.State.text;

/**
 * The shop of products.json: {shop_master_code, features, products, posts}. Products go to State.products
 * (each with its "stocks": stock_id, sede_id, price in cents per sales unit, optional "sconto" percent, qta
 * with -99 for always available, features_values), features to State.productFeatures; the posts tied to
 * products ("products_ids") join State.posts, where GET clienti/{id}/contenuti?products_ids= finds them.
 * <p>
 * GET clienti/{id}/ecommerce (the client's "ecommerce" url) answers
 * {success, total, result:[product], features, sedi, shop_master_code}:
 * <ul>
 * <li>with product_id=[id,...]: those products with every stock, unpaged (the cart's refresh and the
 * related products);</li>
 * <li>otherwise the products of categoria_id (a list of category node ids) whose title or description
 * holds _search (the app sends one of the two) and that have a stock matching every _ft_&lt;feature&gt;
 * (enum: that value; text: containing it; numbers: equal), ordered by _order_by (_inevidenza_,
 * _ultimiarrivi_, _titolo_, _price_, each with an optional " DESC"; unknown: INVALID_PARAMETER) and paged
 * by _start and _limit; total counts them all.</li>
 * </ul>
 * Each stock goes out with its product_id and calculated_price (price less sconto); each product with
 * price/calculated_price of its cheapest stock, price_min/price_max, and related_urls (calls of this same
 * url with product_id and the caller's lang_code, which the app does not add to them). "sedi" are the sede
 * posts of the shops that hold stocks.
 * <p>
 * The orders (orders.json, State.orders) are stored as {order_id, code, status, subscriber_id, sede_id,
 * created, the fields the app sent (tipo_consegna, tipo_pagamento, tipo_pagamento_spec, prezzo, nome,
 * cognome, telefono, note, indirizzo) and payload, the app's JSON string of addresses, shipping and payment
 * methods, items, use_giftcard and applying_discount}:
 * <ul>
 * <li>POST ordini (the client's "ordini" url), under the subscriber's session token: the order of one
 * shop (sede_id, a sede with a shopConfiguration). Each item must be a stock of that shop, in stock for
 * the quantity (qta -99: always) and at its price (finalprice = calculated_price x qty); the shipping and
 * payment methods must be the shop's own (by name and method; one "availableJustForMatchingCode" only for
 * the subscriber whose info.gruppodiacquisto is its name; braintree with a payment_method_nonce); a gift
 * credit (use_giftcard with applying_discount) is taken from the subscriber's gift card at that shop; and
 * prezzo must be the items total + the delivery price + the payment price - the credit. The order is
 * stored "nuovo", the stocks lowered and the card charged; the answer is {order_id, code, status}. A
 * refusal answers an errorCode that the app shows through its string resource of that name.</li>
 * <li>POST ordini/iscritto (the client's "ordini_iscritto" url), under the session token: the
 * subscriber's orders, newest first, each {order_id, code, status, created, sede_id, prezzo, payload}.</li>
 * </ul>
 */
final class EcommerceArea implements Area {

    private static final String ORDER_FEATURED = "_inevidenza_";
    private static final String ORDER_NEWEST = "_ultimiarrivi_";
    private static final String ORDER_TITLE = "_titolo_";
    private static final String ORDER_PRICE = "_price_";
    private static final String FILTER_PREFIX = "_ft_";
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /** A stock's qta meaning "always available". */
    private static final int ALWAYS_AVAILABLE = -99;

    private final State state;

    EcommerceArea(State state) {
        this.state = state;
        JsonElement catalogue = state.read("products.json");
        if (catalogue != null) {
            JsonObject json = catalogue.getAsJsonObject();
            for (JsonElement p : json.getAsJsonArray("products")) {
                state.products.add(p.getAsJsonObject());
            }
            for (JsonElement f : json.getAsJsonArray("features")) {
                state.productFeatures.add(f.getAsJsonObject());
            }
            JsonArray posts = json.getAsJsonArray("posts");
            if (posts != null) {
                for (JsonElement p : posts) {
                    state.posts.add(p.getAsJsonObject());
                }
            }
            if (json.has("shop_master_code")) {
                state.shopMasterCode = json.get("shop_master_code").getAsString();
            }
        }
        JsonElement orders = state.read("orders.json");
        if (orders != null) {
            for (JsonElement o : orders.getAsJsonArray()) {
                state.orders.add(o.getAsJsonObject());
            }
        }
    }

    @Override
    public void register(Router router) {
        router.get("clienti/{id}/ecommerce", this::catalogue);
        router.post("ordini", this::placeOrder);
        router.post("ordini/iscritto", this::myOrders);
    }

    private Reply placeOrder(Request request) {
        JsonObject subscriber = state.requireSubscriber(request);
        Integer sedeId = request.intField("sede_id");
        JsonObject shop = sedeId == null ? null : shopConfiguration(sedeId);
        if (shop == null) {
            throw new Refusal("ORDER_SHOP_NOT_FOUND", "No shop " + request.field("sede_id"));
        }
        JsonObject payload = jsonObject(request.field("payload"), "payload");
        JsonArray items = payload.getAsJsonArray("items");
        if (items == null || items.size() == 0) {
            throw new Refusal("ORDER_EMPTY", "The order has no items");
        }

        // the items: stocks of this shop, in stock and at their price
        Map<JsonObject, Integer> taken = new IdentityHashMap<>();
        int itemsTotal = 0;
        for (JsonElement r : items) {
            JsonObject row = r.getAsJsonObject();
            JsonObject item = row.getAsJsonObject("item");
            JsonObject stock = item == null || !item.has("stock_id") ? null : stock(item.get("stock_id").getAsInt());
            if (stock == null || stock.get("sede_id").getAsInt() != sedeId) {
                throw new Refusal("ORDER_ITEM_NOT_FOUND", "Not sold at sede " + sedeId + ": " + item);
            }
            int qty = row.get("qty").getAsInt();
            int wanted = qty + (taken.containsKey(stock) ? taken.get(stock) : 0);
            int qta = stock.get("qta").getAsInt();
            if (qty <= 0 || (qta != ALWAYS_AVAILABLE && qta < wanted)) {
                throw new Refusal("ORDER_OUT_OF_STOCK", "Stock " + stock.get("stock_id") + " holds " + qta + ", asked " + wanted);
            }
            int price = calculatedPrice(stock);
            if (price <= 0 || !row.has("finalprice") || row.get("finalprice").getAsInt() != price * qty) {
                throw new Refusal("ORDER_PRICE_CHANGED", "Stock " + stock.get("stock_id") + " costs " + price + " x " + qty);
            }
            taken.put(stock, wanted);
            itemsTotal += price * qty;
        }

        // the shop's delivery and payment options
        JsonObject delivery = option(shop.getAsJsonArray("shippingMethods"), payload.getAsJsonObject("shippingmethod"),
                request.field("tipo_consegna"));
        String group = text(subscriber.getAsJsonObject("info"), "gruppodiacquisto");
        if (delivery == null || (intOf(delivery, "availableJustForMatchingCode") > 0 && !group.equals(text(delivery, "name")))) {
            throw new Refusal("ORDER_DELIVERY_NOT_AVAILABLE", "Not a delivery of sede " + sedeId + " for this subscriber");
        }
        JsonObject spedizione = payload.getAsJsonObject("spedizione");
        int deliveryPrice = deliveryPrice(delivery, itemsTotal, spedizione == null ? "" : text(spedizione, "spedizione_countrycode"));
        if (deliveryPrice < 0) {
            throw new Refusal("ORDER_DELIVERY_NOT_AVAILABLE", "No shipping to " + spedizione);
        }
        JsonObject payment = option(shop.getAsJsonArray("paymentMethods"), payload.getAsJsonObject("paymentmethod"),
                request.field("tipo_pagamento"));
        if (payment == null) {
            throw new Refusal("ORDER_PAYMENT_NOT_AVAILABLE", "Not a payment of sede " + sedeId);
        }
        if ("braintree".equals(text(payment, "method"))
                && text(jsonObject(request.field("tipo_pagamento_spec"), "tipo_pagamento_spec"), "payment_method_nonce").isEmpty()) {
            throw new Refusal("ORDER_PAYMENT_NOT_AUTHORIZED", "No payment_method_nonce");
        }

        // the gift credit and the total
        int credit = payload.has("use_giftcard") && payload.get("use_giftcard").getAsBoolean() ? intOf(payload, "applying_discount") : 0;
        JsonObject giftCard = null;
        if (credit > 0) {
            giftCard = giftCard(subscriber.get("subscriber_id").getAsInt(), sedeId);
            if (giftCard == null || itemsTotal < intOf(giftCard, "min_price_for_discount")) {
                throw new Refusal("ORDER_GIFTCARD_NOT_USABLE", "No gift card of this subscriber for this order at sede " + sedeId);
            }
            if (intOf(giftCard, "amount") < credit) {
                throw new Refusal("ORDER_GIFTCARD_INSUFFICIENT", "The gift card holds " + intOf(giftCard, "amount"));
            }
        }
        int total = itemsTotal + deliveryPrice + intOf(payment, "price");
        Integer prezzo = request.intField("prezzo");
        if (credit < 0 || credit > total || prezzo == null || prezzo != total - credit) {
            throw new Refusal("ORDER_TOTAL_MISMATCH", "The total is " + (total - credit) + ", not " + request.field("prezzo"));
        }

        // the order is taken: stocks lowered, card charged, order stored
        for (Map.Entry<JsonObject, Integer> t : taken.entrySet()) {
            int qta = t.getKey().get("qta").getAsInt();
            if (qta != ALWAYS_AVAILABLE) {
                t.getKey().addProperty("qta", qta - t.getValue());
            }
        }
        String now = FidelityArea.now();
        if (giftCard != null) {
            charge(giftCard, credit, subscriber.get("subscriber_id").getAsInt());
        }
        int orderId = 1;
        for (JsonObject o : state.orders) {
            orderId = Math.max(orderId, o.get("order_id").getAsInt() + 1);
        }
        JsonObject order = new JsonObject();
        order.addProperty("order_id", orderId);
        order.addProperty("code", String.format(Locale.ROOT, "FN-%04d", orderId));
        order.addProperty("status", "nuovo");
        order.add("subscriber_id", subscriber.get("subscriber_id"));
        order.addProperty("sede_id", sedeId);
        order.addProperty("created", now);
        for (String key : new String[]{"tipo_consegna", "tipo_pagamento", "tipo_pagamento_spec", "nome", "cognome", "telefono", "note", "indirizzo"}) {
            String value = request.field(key);
            order.addProperty(key, value == null ? "" : value);
        }
        order.addProperty("prezzo", prezzo);
        order.addProperty("payload", request.field("payload"));
        state.orders.add(order);
        JsonObject result = new JsonObject();
        for (String key : new String[]{"order_id", "code", "status"}) {
            result.add(key, order.get(key));
        }
        return Reply.ok(result);
    }

    private Reply myOrders(Request request) {
        int subscriberId = state.requireSubscriber(request).get("subscriber_id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject order : state.orders) {
            if (order.get("subscriber_id").getAsInt() == subscriberId) {
                mine.add(order);
            }
        }
        mine.sort(Comparator.comparing((JsonObject o) -> o.get("created").getAsString())
                .thenComparingInt(o -> o.get("order_id").getAsInt()).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject order : mine) {
            JsonObject json = new JsonObject();
            for (String key : new String[]{"order_id", "code", "status", "created", "sede_id", "prezzo", "payload"}) {
                json.add(key, order.get(key));
            }
            result.add(json);
        }
        return Reply.ok(result);
    }

    /** The shopConfiguration of a sede's payload, null when the sede is not a shop. */
    private JsonObject shopConfiguration(int sedeId) {
        JsonObject sede = FidelityArea.sede(state, sedeId);
        if (sede == null || text(sede, "code").isEmpty() || !sede.has("payload")) {
            return null;
        }
        JsonObject payload = jsonObject(sede.get("payload").getAsString(), "payload");
        return payload.getAsJsonObject("shopConfiguration");
    }

    /** The shop's option with the name of the chosen one and that method, null when there is none. */
    private static JsonObject option(JsonArray options, JsonObject chosen, String method) {
        if (options != null && chosen != null) {
            for (JsonElement o : options) {
                JsonObject option = o.getAsJsonObject();
                if (text(option, "name").equals(text(chosen, "name")) && text(option, "method").equals(method)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * What a delivery costs for that items total, in cents, as the app reckons it: nothing from
     * free_over on; shipping abroad from the "prices" of the country, else of its zone, else the
     * default (the cost of the largest threshold not above the total), -1 for an excluded or unpriced
     * country; otherwise the flat price.
     */
    private int deliveryPrice(JsonObject option, int itemsTotal, String countryCode) {
        int freeOver = option.has("free_over") ? option.get("free_over").getAsInt() : -1;
        if (freeOver >= 0 && freeOver <= itemsTotal) {
            return 0;
        }
        if (!"spedizione_internazionale".equals(text(option, "method"))) {
            return intOf(option, "price");
        }
        JsonObject prices = option.getAsJsonObject("prices");
        String zone = null;
        for (JsonElement c : state.client.getAsJsonArray("countries")) {
            if (text(c.getAsJsonObject(), "code").equals(countryCode)) {
                zone = text(c.getAsJsonObject(), "zone");
            }
        }
        if (prices == null || zone == null) {
            return -1;
        }
        JsonObject excludes = prices.getAsJsonObject("excludes");
        if (excludes != null && (contains(excludes.getAsJsonArray("countries"), countryCode) || contains(excludes.getAsJsonArray("zones"), zone))) {
            return -1;
        }
        JsonObject costs = member(prices.getAsJsonObject("countries"), countryCode);
        if (costs == null) {
            costs = member(prices.getAsJsonObject("zones"), zone);
        }
        if (costs == null) {
            costs = prices.getAsJsonObject("default");
        }
        int cost = -1;
        int best = Integer.MIN_VALUE;
        if (costs != null) {
            for (Map.Entry<String, JsonElement> threshold : costs.entrySet()) {
                int from = (int) Float.parseFloat(threshold.getKey());
                if (from <= itemsTotal && from > best) {
                    best = from;
                    cost = threshold.getValue().getAsInt();
                }
            }
        }
        return cost;
    }

    /** The subscriber's gift card at that sede, null when there is none. */
    private JsonObject giftCard(int subscriberId, int sedeId) {
        for (JsonObject card : state.fidelities.values()) {
            if (card.get("subscriber_id").getAsInt() == subscriberId && card.get("sede_id").getAsInt() == sedeId
                    && "gift".equals(text(card, "type"))) {
                return card;
            }
        }
        return null;
    }

    /** Takes the credit from the card, with a "sub" operation made by the subscriber. */
    private void charge(JsonObject card, int credit, int subscriberId) {
        FidelityArea.recordOperation(state, card, "sub", -credit, subscriberId);
        card.addProperty("amount", intOf(card, "amount") - credit);
    }

    /** The stock of the catalogue with that id, null when there is none. */
    private JsonObject stock(int stockId) {
        for (JsonObject product : state.products) {
            for (JsonElement s : product.getAsJsonArray("stocks")) {
                if (s.getAsJsonObject().get("stock_id").getAsInt() == stockId) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A JSON object sent as a string field; refused with INVALID_PARAMETER when it is not one. */
    private static JsonObject jsonObject(String text, String name) {
        try {
            JsonElement json = text == null ? null : new JsonParser().parse(text);
            if (json != null && json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new Refusal("INVALID_PARAMETER", name + " is not a JSON object");
    }

    private static JsonObject member(JsonObject o, String name) {
        return o == null || name == null || !o.has(name) ? null : o.getAsJsonObject(name);
    }

    private static boolean contains(JsonArray values, String value) {
        return values != null && values.contains(new JsonPrimitive(value));
    }

    private static int intOf(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
    }

    private Reply catalogue(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        String lang = request.lang();
        List<JsonObject> found = new ArrayList<>();
        int total;
        String productIds = request.query("product_id");
        if (productIds != null) {
            Set<Integer> ids = numbers(productIds);
            for (JsonObject product : state.products) {
                if (ids.contains(product.get("product_id").getAsInt())) {
                    found.add(product);
                }
            }
            total = found.size();
        } else {
            String search = request.query("_search");
            String categories = request.query("categoria_id");
            Set<Integer> categoryIds = categories == null || categories.isEmpty() ? null : numbers(categories);
            Map<String, String> filters = new HashMap<>();
            for (Map.Entry<String, String> param : request.query().entrySet()) {
                if (param.getKey().startsWith(FILTER_PREFIX) && !param.getValue().isEmpty()) {
                    filters.put(param.getKey().substring(FILTER_PREFIX.length()), param.getValue());
                }
            }
            for (JsonObject product : state.products) {
                if (search != null && !search.isEmpty() && !contains(localizedText(product, "titolo", lang), search)
                        && !contains(localizedText(product, "descrizione", lang), search)) {
                    continue;
                }
                if (categoryIds != null && !categoryIds.contains(product.get("categoria_id").getAsInt())) {
                    continue;
                }
                if (!filters.isEmpty() && !hasStockMatching(product, filters)) {
                    continue;
                }
                found.add(product);
            }
            sort(found, request.query("_order_by"), lang);
            total = found.size();
            int start = Math.max(0, number(request, "_start", 0));
            int limit = number(request, "_limit", Integer.MAX_VALUE);
            found = found.subList(Math.min(start, total), (int) Math.min((long) start + Math.max(0, limit), total));
        }

        JsonArray result = new JsonArray();
        for (JsonObject product : found) {
            result.add(outgoing(product, lang));
        }
        JsonArray features = new JsonArray();
        for (JsonObject feature : state.productFeatures) {
            features.add(localizedFeature(feature, lang));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("total", total);
        reply.add("result", result);
        reply.add("features", features);
        reply.add("sedi", shops(lang));
        reply.addProperty("shop_master_code", state.shopMasterCode);
        return Reply.json(reply);
    }

    /** Every run of digits of the text: "[5,9]" and "5,9" both give 5 and 9. */
    private static Set<Integer> numbers(String text) {
        Set<Integer> ids = new LinkedHashSet<>();
        Matcher m = NUMBER.matcher(text);
        while (m.find()) {
            ids.add(Integer.valueOf(m.group()));
        }
        return ids;
    }

    /** Whether the post is tied to one of the products named by the ids ("5,9"): its "products_ids" holds one. */
    static boolean tiedToProducts(JsonObject post, String productsIds) {
        JsonArray tied = post.getAsJsonArray("products_ids");
        if (tied != null) {
            Set<Integer> wanted = numbers(productsIds);
            for (JsonElement id : tied) {
                if (wanted.contains(id.getAsInt())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int number(Request request, String name, int absent) {
        String value = request.query(name);
        if (value == null || value.isEmpty()) {
            return absent;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal("INVALID_PARAMETER", name + " is not a number: " + value);
        }
    }

    /** A localized field as plain text ("titolo" from "titolo_<lang>", else "titolo_it"). */
    private static String localizedText(JsonObject o, String name, String lang) {
        JsonElement e = o.get(name + "_" + lang);
        if (e == null || e.getAsString().isEmpty()) {
            e = o.get(name + "_it");
        }
        return e == null ? "" : TAGS.matcher(e.getAsString()).replaceAll(" ");
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    /** Whether one stock of the product has every filtered feature value. */
    private boolean hasStockMatching(JsonObject product, Map<String, String> filters) {
        for (JsonElement s : product.getAsJsonArray("stocks")) {
            JsonObject values = s.getAsJsonObject().getAsJsonObject("features_values");
            boolean all = values != null;
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                if (!all) {
                    break;
                }
                JsonElement value = values.get(filter.getKey());
                all = value != null && value.isJsonPrimitive() && matches(filter.getKey(), value.getAsString(), filter.getValue());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String featureName, String value, String wanted) {
        String type = "text";
        for (JsonObject feature : state.productFeatures) {
            if (featureName.equals(feature.get("name").getAsString())) {
                type = feature.get("type").getAsString();
            }
        }
        switch (type) {
            case "enum":
            case "bool":
                return value.equals(wanted);
            case "int":
            case "float":
                try {
                    return Double.parseDouble(value) == Double.parseDouble(wanted.replace(',', '.'));
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return contains(value, wanted);
        }
    }

    /** Sorts by the app's _order_by value (a field, then " DESC" for the reverse); null or "" keeps the catalogue's order. */
    private static void sort(List<JsonObject> products, String orderBy, final String lang) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.trim().split("\\s+");
        boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
        if (parts.length > 2 || (parts.length == 2 && !descending && !parts[1].equalsIgnoreCase("ASC"))) {
            throw new Refusal("INVALID_PARAMETER", "Unknown _order_by: " + orderBy);
        }
        Comparator<JsonObject> order;
        switch (parts[0]) {
            case ORDER_FEATURED:
                // featured first, like the newest first: both read best at the top
                order = Collections.reverseOrder(Comparator.comparingInt((JsonObject p) -> p.get("in_evidenza").getAsInt()));
                break;
            case ORDER_NEWEST:
                order = Collections.reverseOrder(Comparator.comparing((JsonObject p) -> p.get("created").getAsString()));
                break;
            case ORDER_TITLE:
                order = Comparator.comparing((JsonObject p) -> localizedText(p, "titolo", lang), String.CASE_INSENSITIVE_ORDER);
                break;
            case ORDER_PRICE:
                order = Comparator.comparingInt((JsonObject p) -> cheapest(p).get("calculated_price").getAsInt());
                break;
            default:
                throw new Refusal("INVALID_PARAMETER", "Unknown _order_by: " + orderBy);
        }
        products.sort(descending ? order.reversed() : order);
    }

    /** The price a stock is sold at, in cents: its price less its "sconto" percent, rounded. */
    static int calculatedPrice(JsonObject stock) {
        int price = stock.get("price").getAsInt();
        int discount = stock.has("sconto") ? stock.get("sconto").getAsInt() : 0;
        return Math.round(price * (100 - discount) / 100f);
    }

    /** A copy of the product's cheapest stock as the app sees it (with calculated_price). */
    private static JsonObject cheapest(JsonObject product) {
        JsonObject best = null;
        for (JsonElement s : product.getAsJsonArray("stocks")) {
            JsonObject stock = outgoingStock(product, s.getAsJsonObject());
            if (best == null || stock.get("calculated_price").getAsInt() < best.get("calculated_price").getAsInt()) {
                best = stock;
            }
        }
        if (best == null) {
            best = new JsonObject();
            best.addProperty("price", 0);
            best.addProperty("calculated_price", 0);
        }
        return best;
    }

    private static JsonObject outgoingStock(JsonObject product, JsonObject stock) {
        JsonObject copy = stock.deepCopy();
        copy.remove("sconto");
        copy.addProperty("product_id", product.get("product_id").getAsInt());
        copy.addProperty("calculated_price", calculatedPrice(stock));
        copy.addProperty("delivery_amount", 0);
        return copy;
    }

    private JsonObject outgoing(JsonObject product, String lang) {
        JsonObject copy = State.localized(product, lang).getAsJsonObject();
        JsonArray related = (JsonArray) copy.remove("related");
        JsonArray stocks = new JsonArray();
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (JsonElement s : product.getAsJsonArray("stocks")) {
            JsonObject stock = outgoingStock(product, s.getAsJsonObject());
            min = Math.min(min, stock.get("calculated_price").getAsInt());
            max = Math.max(max, stock.get("calculated_price").getAsInt());
            stocks.add(stock);
        }
        copy.add("stocks", stocks);
        JsonObject cheapest = cheapest(product);
        copy.addProperty("price", cheapest.get("price").getAsInt());
        copy.addProperty("calculated_price", cheapest.get("calculated_price").getAsInt());
        copy.addProperty("price_min", stocks.size() == 0 ? 0 : min);
        copy.addProperty("price_max", max);
        JsonObject relatedUrls = new JsonObject();
        if (related != null) {
            for (JsonElement r : related) {
                JsonObject relation = r.getAsJsonObject();
                List<String> ids = new ArrayList<>();
                for (JsonElement id : relation.getAsJsonArray("products")) {
                    ids.add(id.getAsString());
                }
                relatedUrls.addProperty(relation.get("titolo").getAsString(),
                        "clienti/" + state.clientId() + "/ecommerce?product_id=[" + String.join(",", ids) + "]&lang_code=" + lang);
            }
        }
        copy.add("related_urls", relatedUrls);
        return copy;
    }

    /** A feature with "title" and "enums" in the caller's language (Italian when it has none in it). */
    private static JsonObject localizedFeature(JsonObject feature, String lang) {
        JsonObject copy = feature.deepCopy();
        for (String name : new String[]{"title", "enums"}) {
            JsonElement value = feature.get(name + "_" + lang);
            if (value == null) {
                value = feature.get(name + "_it");
            }
            if (value != null && !copy.has(name)) {
                copy.add(name, value.deepCopy());
            }
        }
        return copy;
    }

    /** The sede posts of the shops that hold stocks, in the caller's language. */
    private JsonArray shops(String lang) {
        Set<Integer> shopIds = new LinkedHashSet<>();
        for (JsonObject product : state.products) {
            for (JsonElement s : product.getAsJsonArray("stocks")) {
                shopIds.add(s.getAsJsonObject().get("sede_id").getAsInt());
            }
        }
        JsonArray sedi = new JsonArray();
        for (JsonObject post : state.posts) {
            JsonElement id = post.get("post_id");
            JsonElement categoria = post.get("categoria");
            if (id != null && shopIds.contains(id.getAsInt()) && categoria != null && "sede".equals(categoria.getAsString())) {
                sedi.add(State.localized(post, lang));
            }
        }
        return sedi;
    }
}
