// Stand-in for the app's backend: the shop's catalogue (products with their stocks, features, shops).
package com.fennera.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 */
final class EcommerceArea implements Area {

    private static final String ORDER_FEATURED = "_inevidenza_";
    private static final String ORDER_NEWEST = "_ultimiarrivi_";
    private static final String ORDER_TITLE = "_titolo_";
    private static final String ORDER_PRICE = "_price_";
    private static final String FILTER_PREFIX = "_ft_";
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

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
    }

    @Override
    public void register(Router router) {
        router.get("clienti/{id}/ecommerce", this::catalogue);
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
                if (search != null && !search.isEmpty() && !contains(text(product, "titolo", lang), search)
                        && !contains(text(product, "descrizione", lang), search)) {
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
    private static String text(JsonObject o, String name, String lang) {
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
                order = Comparator.comparing((JsonObject p) -> text(p, "titolo", lang), String.CASE_INSENSITIVE_ORDER);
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
