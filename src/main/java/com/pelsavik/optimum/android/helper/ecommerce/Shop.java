/*
 * Gathers a shop's id, code, title, delivery and payment options and terms text, built either from
 * a JSON object or from a PostSede, and written back as JSON by getJson. Both create paths use the
 * protected constructor and then one parse method that appends to the initially empty option
 * lists. getJson writes the same keys that parseJson reads, asking each option for its own JSON.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.util.Log;

import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
    private Integer shopId;
    private String code = "";
    private String title;
    private ArrayList<DeliveryOption> deliveryOptions = new ArrayList<>();
    private ArrayList<PaymentOption> paymentOptions = new ArrayList<>();
    private String termOfService = "";

    /**
     * Key shared by parseJson and getJson for the terms text.
     */
    public static final String TERMS_OF_SERVICE = "termsofservice";


    /* CONSTRUCTOR */

    public static Shop create(PostSede postSede) {
        Shop shop = new Shop();
        shop.parsePostSede(postSede);
        return shop;
    }

    public static Shop create(JSONObject json) {
        // Null JSON gives null, whereas create(PostSede) has no null check and expects a PostSede.
        if (json == null) return null;

        Shop instance = new Shop();
        instance.parseJson(json);
        return instance;
    }

    protected Shop() {
        super();
    }

    /* FACTORY */

    public static List<Shop> createList(JSONArray jsonArray) {
        // A null array gives an empty list; elements that are not objects are skipped.
        ArrayList<Shop> shops = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    shops.add(Shop.create(jsonObject));
                }
            }
        }
        return shops;
    }


    /* PARSING */

    private void parseJson(JSONObject json) {
        // A missing or negative shop_id becomes null, which getJson then writes under "shop_id".
        shopId = json.optInt("shop_id", -1);
        if (shopId < 0) {
            shopId = null;
        }

        title = json.optString("title", "");
        code = json.optString("code", "");

        JSONArray doJsonArray = json.optJSONArray("delivery_options");
        // A missing or non-array value is treated as empty so the loop runs zero times.
        if (doJsonArray == null) {
            doJsonArray = new JSONArray();
        }

        for (int i = 0; i < doJsonArray.length(); ++i) {
            // optJSONObject returns null for non-object entries; any option for which create
            // returns null is dropped, so list positions may not match the array's.
            DeliveryOption deliveryOption = DeliveryOption.create(doJsonArray.optJSONObject(i));
            if (deliveryOption != null) {
                deliveryOptions.add(deliveryOption);
            }
        }

        JSONArray pmJsonArray = json.optJSONArray("payment_options");
        if (pmJsonArray == null) {
            pmJsonArray = new JSONArray();
        }

        for (int i = 0; i < pmJsonArray.length(); ++i) {
            // PaymentOption.create returns null for a null object, so non-object entries are
            // skipped.
            PaymentOption paymentOption = PaymentOption.create(pmJsonArray.optJSONObject(i));
            if (paymentOption != null) {
                paymentOptions.add(paymentOption);
            }
        }

        termOfService = json.optString(TERMS_OF_SERVICE, "");
    }

    private void parsePostSede(PostSede postSede) {
        shopId = postSede.getId();
        code = postSede.getCode();
        title = postSede.getTitle();

        // Expects PostSede to return arrays here and for payment methods; unlike parseJson, they
        // are used as returned.
        JSONArray smJsonArray = postSede.getShippingMethods();

        for (int i = 0; i < smJsonArray.length(); ++i) {
            DeliveryOption deliveryOption = DeliveryOption.create(smJsonArray.optJSONObject(i));
            if (deliveryOption != null) {
                deliveryOptions.add(deliveryOption);
            }
        }

        JSONArray pmJsonArray = postSede.getPaymentMethods();

        for (int i = 0; i < pmJsonArray.length(); ++i) {
            PaymentOption paymentOption = PaymentOption.create(pmJsonArray.optJSONObject(i));
            if (paymentOption != null) {
                paymentOptions.add(paymentOption);
            }
        }

        termOfService = postSede.getTermOfService();
    }

    /* UTILS */

    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        // A JSONException is logged and the partly filled object is still returned, whereas
        // PaymentOption.getJson returns null in that case.
        try {
            json.put("shop_id", shopId);
            json.put("code", code);
            json.put("title", title);
            JSONArray deliveryOptions = new JSONArray();
            for (DeliveryOption option : this.deliveryOptions) {
                deliveryOptions.put(option.getJson());
            }
            json.put("delivery_options", deliveryOptions);
            JSONArray paymentOptions = new JSONArray();
            for (PaymentOption option : this.paymentOptions) {
                paymentOptions.put(option.getJson());
            }
            json.put("payment_options", paymentOptions);
            json.put(TERMS_OF_SERVICE, termOfService);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        return json;
    }

    /* GETTERS */

    public Integer getShopId() {
        return shopId;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<DeliveryOption> getDeliveryOptions() {
        return deliveryOptions;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public String getTermOfService() { return termOfService; }
}
