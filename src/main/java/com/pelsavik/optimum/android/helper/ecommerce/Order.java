/*
 * Keeps a shopping order as a set of org.json objects (billing, shipping address, shipping method,
 * payment method, payment spec) plus a JSON array of line entries, each wrapping an item object
 * with quantity, shop id, line total and display fields. Entries are added, updated or removed by
 * matching an id key inside the wrapped item, and totals, shop grouping and address text are
 * computed by scanning that array on each call. getJson gives a detached snapshot that the JSON
 * constructor reads back, while getPayload writes a different key set that createFromDB reads
 * back, renaming "paymentmethod" and injecting the stored order id, code and status. Readiness
 * checks and the shipping and payment method setters reach the OptimumApplication singleton, so
 * they need it and its cart or EcommerceManager to exist for their full effect.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.pelsavik.android.JSONUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order
{
    /**
     * Lifecycle states assigned only by createFromDB from the lowercase status string of a stored
     * row; an order built any other way stays INCONSISTENTE.
     */
    public enum Status
    {
        INCONSISTENTE,
        ERROR,
        NUOVO,
        ACCETTATO,
        RIFIUTATO,
        EVASO,
        CONSEGNATO,
    }

    private static final String ORDER_ID = "order_id";
    private static final String FATTURAZIONE = "fatturazione";
    private static final String ITEMS = "items";
    /**
     * Keys of each line entry in items; ITEM holds the item object whose id key identifies the
     * entry, and FINALPRICE holds unit price times quantity.
     */
    public static final String ITEM = "item";
    private static final String PAYMENTMETHODS = "paymentMethods";
    private static final String SHIPPINGMETHOD = "shippingmethod";
    private static final String SPEDIZIONE = "spedizione";
    public static final String QTY = "qty";
    public static final String SHOPCID = "shopcid";
    public static final String SHOP_TITLE = "shop_title";
    public static final String FINALPRICE = "finalprice";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_SUBTITLE = "subtitle";
    public static final String IMAGE_URL = "image_url";
    public static final String SALES_UNIT = "sales_unit";
    public static final String MIN_SALES = "min_sales";
    public static final String STEP_SALES = "step_sales";

    /**
     * Keys shared by getJson, getPayload and the JSON constructor for the gift card flag and the
     * discount amount.
     */
    public static final String USE_GIFTCARD = "use_giftcard";
    public static final String APPLYING_DISCOUNT = "applying_discount";

    /**
     * Replaced by a random UUID in the no-argument constructor and overwritten only by a non-empty
     * "order_id" read in the JSON constructor.
     */
    private String orderId = "";
    private JSONObject fatturazione = new JSONObject();
    private JSONObject shippingmethod = new JSONObject();
    private JSONObject spedizione = new JSONObject();
    /**
     * Public and returned by getItems, so callers can change entries directly; on devices older
     * than KITKAT removeItem swaps in a new array, which leaves earlier references pointing at the
     * old one.
     */
    public JSONArray items = new JSONArray();
    private JSONObject paymentMethod = new JSONObject();
    /**
     * Extra payment data such as the Braintree nonce; reset by setShopMaster but written by
     * neither getJson nor getPayload.
     */
    private JSONObject paymentMethodSpec = new JSONObject();

    /**
     * Empty except on orders built by createFromDB, which copies the row's "code".
     */
    private String code = "";
    private Status status = Status.INCONSISTENTE;

    private String termOfService = "";

    private boolean useGiftCard = false;
    /**
     * Amount subtracted by getGrandTotal(true); forced to 0 when the gift card flag is turned off.
     */
    private int applyingDiscount = 0;

    public Order()
    {
        // Each new order gets a random UUID; the JSON constructor calls this first, so it keeps
        // that id when the json carries none.
        orderId = UUID.randomUUID().toString();
    }

    /**
     * Costruisci un ordine a partire da un json.
     * @param json
     */
    public Order(JSONObject json)
    {
        this();

        // An empty or absent "order_id" keeps the UUID set by this().
        String orderId = json.optString("order_id", "");
        if (!StringUtils.isEmpty(orderId))
            this.orderId = orderId;

        code = "";

        // optJSONObject yields null when a key is absent or not an object, which is why the
        // getters below check these fields for null.
        shippingmethod = json.optJSONObject("shippingmethod");
        paymentMethod = json.optJSONObject("paymentMethods");

        fatturazione = json.optJSONObject("fatturazione");
        spedizione = json.optJSONObject("spedizione");

        JSONObject [] jsobj = {
                shippingmethod,
                paymentMethod,
                paymentMethodSpec,
                fatturazione,
                spedizione
        };

        for (JSONObject thisJson : jsobj)
        {
            if (thisJson == null)
                thisJson = new JSONObject();
        }

        // A missing items array is replaced so the scanning methods can call length() without a
        // check.
        items = json.optJSONArray("items");
        if (items == null)
            items = new JSONArray();

        termOfService = json.optString("termsofservice", "");

        // The flag is applied before the discount because setUseGiftCard(false) zeroes the
        // discount; setting the stored value afterwards keeps it, e.g. use_giftcard false with
        // applying_discount 500 leaves 500.
        setUseGiftCard(json.optBoolean(USE_GIFTCARD, false));
        setApplyingDiscount(json.optInt(APPLYING_DISCOUNT, 0));
    }

    /**
     * Inserts or updates one line entry identified by the integer stored under itemKey in item. A
     * match is searched by that id alone, across every shop, and the first matching entry has all
     * its fields overwritten, so a repeated add replaces the quantity rather than summing it.
     * price and qty are unboxed for the product, so neither may be null.
     */
    public void addItem(Integer price,
                        Integer qty,
                        Integer sedeId,
                        String sedeTitle,
                        String itemTitle,
                        String itemSubtitle,
                        String salesUnit,
                        Integer minSales,
                        Integer stepSales,
                        String imageUrl,
                        JSONObject item,
                        String itemKey
                        )
    {
        // -1 marks a missing id, so an item without the key or with a negative id is ignored and
        // nothing is added.
        int searchItemId = item.optInt(itemKey, -1);
        if (searchItemId >= 0)
        {
            JSONObject jsonObject;
            for (int i = 0; i < items.length(); i++)
            {
                jsonObject = items.optJSONObject(i);
                if (jsonObject != null)
                {
                    JSONObject itemJson = jsonObject.optJSONObject(ITEM);
                    if (itemJson != null && searchItemId == itemJson.optInt(itemKey, -1))
                    {
                        try {
                            jsonObject.put(ITEM, item);
                            jsonObject.put(QTY, qty);
                            jsonObject.put(SHOPCID, sedeId);
                            jsonObject.put(SHOP_TITLE, sedeTitle);
                            // Stored as a line total, e.g. price 250 and qty 4 give 1000;
                            // addItemJson divides it back into a unit price.
                            jsonObject.put(FINALPRICE, price * qty);
                            jsonObject.put(ITEM_TITLE, itemTitle);
                            jsonObject.put(ITEM_SUBTITLE, itemSubtitle);
                            jsonObject.put(SALES_UNIT, salesUnit);
                            jsonObject.put(MIN_SALES, minSales);
                            jsonObject.put(STEP_SALES, stepSales);
                            jsonObject.put(IMAGE_URL, imageUrl);
                        } catch (JSONException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage(), e);
                        }
                        return;
                    }
                }
            }

            // No entry had the same id, so a new one is appended at the end of items.
            jsonObject = new JSONObject();

            try {
                jsonObject.put(ITEM, item);
                jsonObject.put(QTY, qty);
                jsonObject.put(SHOPCID, sedeId);
                jsonObject.put(SHOP_TITLE, sedeTitle);
                jsonObject.put(FINALPRICE, price * qty);
                jsonObject.put(ITEM_TITLE, itemTitle);
                jsonObject.put(ITEM_SUBTITLE, itemSubtitle);
                jsonObject.put(SALES_UNIT, salesUnit);
                jsonObject.put(MIN_SALES, minSales);
                jsonObject.put(STEP_SALES, stepSales);
                jsonObject.put(IMAGE_URL, imageUrl);

                items.put(jsonObject);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the object read by the JSON constructor, using the keys "paymentMethods" and
     * "order_id" unlike getPayload; returns null if a put throws.
     */
    public JSONObject getJson()
    {
        JSONObject rv = null;

        try {
            JSONObject rvTmp = new JSONObject();

            rvTmp.put(ORDER_ID, orderId);
            rvTmp.put(FATTURAZIONE, fatturazione);
            rvTmp.put(ITEMS, items);
            rvTmp.put(SHIPPINGMETHOD, shippingmethod);
            rvTmp.put(PAYMENTMETHODS, paymentMethod);

            rvTmp.put(SPEDIZIONE, spedizione);

            rvTmp.put("termsofservice", termOfService);
            rvTmp.put(USE_GIFTCARD, useGiftCard());
            rvTmp.put(APPLYING_DISCOUNT, getApplyingDiscount());

            // stupido trucco per avere una copia 'vera' indipendente
            rv = new JSONObject(rvTmp.toString());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }

        return rv;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Collects the distinct non-negative shop ids of the entries; entries without "shopcid" are
     * skipped, so an empty order yields an empty set.
     */
    public HashSet<Integer> getShopCids() {
        HashSet<Integer> rv = new HashSet<Integer>();
        JSONObject itemJson;
        int shopCid;
        for (int i = 0; i < items.length(); i++)
        {
            itemJson = items.optJSONObject(i);
            if (itemJson != null)
            {
                shopCid = itemJson.optInt(SHOPCID, -1);
                if (shopCid >= 0)
                    rv.add(shopCid);
            }
        }

        return rv;
    }

    /**
     * Removes the first entry whose shop id equals shopCid and whose wrapped item has the same
     * itemKey id as item, returning true only when one was removed. Unlike addItem the shop id
     * must match too, and shopCid is compared with equals, so it must not be null.
     */
    public boolean removeItem(Integer shopCid, JSONObject item, String itemKey)
    {
        boolean rv = false;

        int searchItemId = item.optInt(itemKey, -1);
        if (searchItemId >= 0)
        {
            Integer foundIndex = null;
            JSONObject jsonObject;
            for (int i = 0; i < items.length(); i++)
            {
                jsonObject = items.optJSONObject(i);
                if (jsonObject != null && shopCid.equals(jsonObject.optInt(SHOPCID, -1)))
                {
                    JSONObject itemJson = jsonObject.optJSONObject(ITEM);
                    // The fallback -2 differs from addItem's -1, but since the searched id is at
                    // least 0 an entry lacking the key cannot match either way.
                    if (itemJson != null && searchItemId == itemJson.optInt(itemKey, -2))
                    {
                        foundIndex = Integer.valueOf(i);
                        break;
                    }
                }
            }

            if (foundIndex != null)
            {
                // JSONArray.remove exists only from API level 19, so older versions rebuild the
                // array without the found index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    items.remove(foundIndex);
                }
                else
                {
                    // The rebuild also drops any entry that is not a JSON object and replaces the
                    // items field with a new array.
                    JSONArray itemsOld = items;
                    items = new JSONArray();
                    for (int i = 0; i < itemsOld.length(); i++)
                    {
                        if (!foundIndex.equals(i))
                        {
                            jsonObject = itemsOld.optJSONObject(i);
                            if (jsonObject != null)
                                items.put(jsonObject);
                        }
                    }
                }

                rv = true;
            }
        }

        return rv;
    }

    /**
     * Sums "qty" over all entries; entries without it count as 0.
     */
    public int getQtaTotal() {
        int rv = 0;
        JSONObject itemJson;
        for (int i = 0; i < items.length(); i++)
        {
            itemJson = items.optJSONObject(i);
            if (itemJson != null)
            {
                rv += itemJson.optInt(QTY, 0);
            }
        }

        return rv;
    }

    public String getOrderId()
    {
        return orderId;
    }

    /**
     * Reads the "method" string of the shipping method and hands it to
     * DeliveryOption.Method.parse; a null field gives UNKNOWN.
     */
    public DeliveryOption.Method getDeliveryMethod()
    {
        DeliveryOption.Method rv;
        if (shippingmethod == null)
            rv = DeliveryOption.Method.UNKNOWN;
        else
        {
            String method = shippingmethod.optString("method", "");
            rv = DeliveryOption.Method.parse(method);
        }

        return rv;
    }

    /**
     * Stores the object as is, then calls dump(context) on the application's cart, skipped when
     * the application or the cart is missing.
     */
    public void setShippingmethod(Context context, JSONObject shippingmethod)
    {
        this.shippingmethod = shippingmethod;

        OptimumApplication app = OptimumApplication.getInstance();
        if (app != null)
        {
            Cart cart = app.getCart();
            if (cart != null)
                cart.dump(context);
        }
    }

    public void setPaymentMethod(Context context, JSONObject paymentMethod)
    {
        this.paymentMethod = paymentMethod;

        OptimumApplication app = OptimumApplication.getInstance();
        if (app != null)
        {
            Cart cart = app.getCart();
            if (cart != null)
                cart.dump(context);
        }
    }

    /**
     * Same scheme as getDeliveryMethod, applied to the payment method.
     */
    public PaymentOption.Method getPaymentMethod()
    {
        PaymentOption.Method rv;
        if (paymentMethod == null)
            rv = PaymentOption.Method.UNKNOWN;
        else
        {
            String method = paymentMethod.optString("method", "");
            rv = PaymentOption.Method.parse(method);
        }

        return rv;
    }

    /**
     * Sums each entry's integer "finalprice" into a Float, e.g. entries of 1000 and 250 give
     * 1250.0.
     */
    public Float getItemsTotal()
    {
        Float rv = 0f;

        JSONObject jsonObject;
        for (int i = 0; i < items.length(); i++)
        {
            jsonObject = items.optJSONObject(i);
            if (jsonObject != null)
                rv += jsonObject.optInt(FINALPRICE, 0);
        }

        return rv;
    }

    /**
     * True only with at least one entry, a non-empty shipping "method" and a non-empty payment
     * "method", and then only if EcommerceManager.isOrderReadyToGo agrees; a missing application
     * or manager gives false.
     */
    public boolean isReadyToGo()
    {
        boolean rv = false;

        if (items == null || items.length() <= 0)
            rv = false;
        else if (shippingmethod == null ||
                shippingmethod.optString("method", "").isEmpty())
            rv = false;
        else if (paymentMethod == null ||
                paymentMethod.optString("method", "").isEmpty())
            rv = false;
        else
        {
            OptimumApplication app = OptimumApplication.getInstance();
            if (app != null)
            {
                EcommerceManager mgr = app.getEcommerceManager();
                if (mgr != null)
                    rv = mgr.isOrderReadyToGo(this);
            }
        }

        return rv;
    }

    /**
     * Adds to the items total the delivery price, then the payment method's integer "price", then
     * subtracts the discount if asked. E.g. items 1250, delivery 500, payment price 100 and
     * discount 300 give 1550 with applyDiscount true and 1850 without.
     */
    public Float getGrandTotal(boolean applyDiscount)
    {
        Float grandTotal = getItemsTotal();

        if (shippingmethod != null)
        {
            Float deliveryPrice = getDeliveryPrice();
            // A null or negative delivery price is left out of the total rather than subtracted.
            if (deliveryPrice != null && deliveryPrice >= 0f)
                grandTotal += deliveryPrice;
        }

        if (paymentMethod != null)
        {
            grandTotal += paymentMethod.optInt("price", 0);
        }

        if (applyDiscount)
            grandTotal -= getApplyingDiscount();

        return grandTotal;
    }

    /**
     * Gives a title naming the seller: the generic order string with no entries, the formatted
     * title with one shop, and the several-vendors string with two or more shops.
     */
    public String buildSellerTitle(Resources res)
    {
        HashMap<Integer, String> shopTitles = new HashMap<>();
        JSONObject jsonObject;
        JSONObject stockJson;
        int shopCid;
        String thisShopTitle;
        for (int i = 0; i < items.length(); i++)
        {
            jsonObject = items.optJSONObject(i);
            if (jsonObject != null)
            {
                stockJson = jsonObject.optJSONObject(ITEM);
                if (stockJson != null)
                {
                    // Entries lacking "shopcid" are grouped under -1; each shop keeps its latest
                    // non-empty title, or its id as text when none has one.
                    shopCid = jsonObject.optInt(SHOPCID, -1);
                    thisShopTitle = jsonObject.optString(SHOP_TITLE, "");
                    if (shopTitles.get(shopCid) == null)
                        shopTitles.put(shopCid, StringUtils.isEmpty(thisShopTitle) ? String.valueOf(shopCid) : thisShopTitle);
                    else if (!StringUtils.isEmpty(thisShopTitle))
                        shopTitles.put(shopCid, thisShopTitle);
                }
            }
        }

        String rv;
        if (shopTitles.size() <= 0)
            rv = res.getString(R.string.your_order);
        else if (shopTitles.size() == 1)
        {
            Collection<String> values = shopTitles.values();
            rv = String.format(res.getString(R.string.order_title_format), values.iterator().next());
        }
        else
            rv = res.getString(R.string.several_vendors_order);

        return rv;
    }

    /**
     * Wraps the current shipping method object, passed as is and possibly null, through
     * DeliveryOption.create.
     */
    public DeliveryOption getDeliveryOption() {
        return DeliveryOption.create(shippingmethod);
    }

    public PaymentOption getPymentOption()
    {
        return PaymentOption.create(paymentMethod);
    }

    /**
     * Requires isReadyToGo first, then asks EcommerceManager.isOrderReadyToConfirm; a missing
     * application or manager gives false.
     */
    public boolean isReadyToConfirm()
    {
        boolean rv = isReadyToGo();

        if (rv)
        {
            rv = false;
            OptimumApplication app = OptimumApplication.getInstance();
            if (app != null)
            {
                EcommerceManager ecommerceManager = app.getEcommerceManager();
                if (ecommerceManager != null)
                    rv = ecommerceManager.isOrderReadyToConfirm(this);
            }
        }

        return rv;
    }

    /**
     * Formats the shipping address as lines: name, two address lines, then postcode, city and
     * province sharing a line, then country with its code. Each part is added only if non-empty,
     * and a newline only when text precedes it, e.g. cap "20100", citta "Milano" and provincia
     * "mi" form the line "20100 - Milano MI".
     */
    public String getTextSpedizione()
    {
        String rv = "";
        if (spedizione != null) {
            String nomeCognome = spedizione.optString("spedizione_nome_cognome", "");
            if (!nomeCognome.isEmpty())
                rv += nomeCognome;

            String indirizzo1 = spedizione.optString("spedizione_indirizzo_1", "");
            if (!indirizzo1.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += indirizzo1;
            }

            String indirizzo2 = spedizione.optString("spedizione_indirizzo_2", "");
            if (!indirizzo2.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += indirizzo2;
            }

            String cap = spedizione.optString("spedizione_cap", "");
            if (!cap.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += cap;
            }

            // The city joins the postcode with " - " when a postcode exists; otherwise it starts a
            // new line.
            String citta = spedizione.optString("spedizione_citta", "");
            if (!citta.isEmpty()) {
                if (!cap.isEmpty())
                    rv += " - ";
                else if (!rv.isEmpty())
                    rv += "\n";
                rv += citta;
            }

            // The province follows a city or postcode after a space, upper-cased with the default
            // locale.
            String provincia = spedizione.optString("spedizione_provincia", "");
            if (!provincia.isEmpty()) {
                if (!citta.isEmpty() || !cap.isEmpty())
                    rv += " ";
                else if (!rv.isEmpty())
                    rv += "\n";
                rv += provincia.toUpperCase();
            }

            String paese = spedizione.optString("spedizione_paese", "");
            if (!paese.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += paese;
            }

            // The country code goes in parentheses after the country, or on its own line when no
            // country is set.
            String countryCode = spedizione.optString("spedizione_countrycode", "");
            if (!countryCode.isEmpty()) {
                if (!paese.isEmpty())
                    rv += " (" + countryCode + ")";
                else {
                    if (!rv.isEmpty())
                        rv += "\n";
                    rv += countryCode;
                }
            }
        }
        return rv;
    }

    /**
     * Same layout as getTextSpedizione over the billing keys, with the "ragionesociale",
     * "partita_iva" and "telefono" values as the first lines.
     */
    public String getTextFatturazione()
    {
        String rv = "";
        if (fatturazione != null) {
            String ragionesociale = fatturazione.optString("fatturazione_ragionesociale", "");
            if (!ragionesociale.isEmpty())
                rv += ragionesociale;

            String codicefiscale = fatturazione.optString("fatturazione_partita_iva", "");
            if (!codicefiscale.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += codicefiscale;
            }

            String telefono = fatturazione.optString("fatturazione_telefono", "");
            if (!telefono.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += telefono;
            }

            String indirizzo1 = fatturazione.optString("fatturazione_indirizzo_1", "");
            if (!indirizzo1.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += indirizzo1;
            }

            String indirizzo2 = fatturazione.optString("fatturazione_indirizzo_2", "");
            if (!indirizzo2.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += indirizzo2;
            }

            String cap = fatturazione.optString("fatturazione_cap", "");
            if (!cap.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += cap;
            }

            String citta = fatturazione.optString("fatturazione_citta", "");
            if (!citta.isEmpty()) {
                if (!cap.isEmpty())
                    rv += " - ";
                else if (!rv.isEmpty())
                    rv += "\n";
                rv += citta;
            }

            String provincia = fatturazione.optString("fatturazione_provincia", "");
            if (!provincia.isEmpty()) {
                if (!citta.isEmpty() || !cap.isEmpty())
                    rv += " ";
                else if (!rv.isEmpty())
                    rv += "\n";
                rv += provincia.toUpperCase();
            }

            String paese = fatturazione.optString("fatturazione_paese", "");
            if (!paese.isEmpty()) {
                if (!rv.isEmpty())
                    rv += "\n";
                rv += paese;
            }

            String countryCode = fatturazione.optString("fatturazione_countrycode", "");
            if (!countryCode.isEmpty()) {
                if (!paese.isEmpty())
                    rv += " (" + countryCode + ")";
                else {
                    if (!rv.isEmpty())
                        rv += "\n";
                    rv += countryCode;
                }
            }
        }
        return rv;
    }

    /**
     * Stores the object as is; getTextSpedizione and getSpedizioneCountryCode treat null as empty.
     */
    public void setSpedizione(JSONObject spedizione)
    {
        this.spedizione = spedizione;
    }

    public void setFatturazione(JSONObject fatturazione)
    {
        this.fatturazione = fatturazione;
    }

    /**
     * Copies eight shipping fields into the billing object under their billing keys, creating that
     * object if null; an absent shipping value is passed to safeJsonPut as an empty string, so it
     * replaces the billing value. Billing keys with no shipping counterpart, such as
     * "fatturazione_partita_iva" and "fatturazione_telefono", are left as they are. Does nothing
     * when spedizione is null.
     */
    public void setFatturazioneFromSpedizione() {
        if (spedizione != null) {
            if (fatturazione == null)
                fatturazione = new JSONObject();

            String spedizioneKey;
            String fatturazioneKey;

            // The shipping name maps onto the billing company-name key.
            String [][] shippingToBillingKeys = {
                    { "spedizione_nome_cognome",    "fatturazione_ragionesociale" },
                    { "spedizione_indirizzo_1",     "fatturazione_indirizzo_1" },
                    { "spedizione_indirizzo_2",     "fatturazione_indirizzo_2" },
                    { "spedizione_citta",           "fatturazione_citta" },
                    { "spedizione_cap",             "fatturazione_cap" },
                    { "spedizione_provincia",       "fatturazione_provincia" },
                    { "spedizione_paese",           "fatturazione_paese" },
                    { "spedizione_countrycode",     "fatturazione_countrycode" }
            };

            for (String [] keys : shippingToBillingKeys)
            {
                spedizioneKey = keys[0];
                fatturazioneKey = keys[1];

                String spedizioneValue = spedizione.optString(spedizioneKey, "");
                JSONUtils.safeJsonPut(fatturazione, fatturazioneKey, spedizioneValue);
            }
        }
    }

    /**
     * Returns the shop id only when every entry with a shop id shares exactly one, so an empty
     * order and a multi-shop order both give null.
     */
    public Integer getUniqueShopId()
    {
        Integer rv = null;

        HashSet<Integer> shopCids = getShopCids();
        if (shopCids.size() >= 1 && shopCids.size() <= 1)
            rv = shopCids.iterator().next();

        return rv;
    }

    /**
     * Builds the stored payload; unlike getJson it uses the key "paymentmethod" and leaves out the
     * order id, which createFromDB restores when reading it back.
     */
    public JSONObject getPayload()
    {
        JSONObject payload = new JSONObject();

        JSONUtils.safeJsonPut(payload, "fatturazione", fatturazione);
        JSONUtils.safeJsonPut(payload, "spedizione", spedizione);
        JSONUtils.safeJsonPut(payload, "shippingmethod", shippingmethod);
        JSONUtils.safeJsonPut(payload, "paymentmethod", paymentMethod);
        JSONUtils.safeJsonPut(payload, ITEMS, items);
        JSONUtils.safeJsonPut(payload, "termsofservice", termOfService);
        JSONUtils.safeJsonPut(payload, USE_GIFTCARD, useGiftCard());
        JSONUtils.safeJsonPut(payload, APPLYING_DISCOUNT, getApplyingDiscount());

        return payload;
    }

    public JSONObject getPaymentMethodSpec() {
        return paymentMethodSpec;
    }

    /**
     * Stores the nonce in paymentMethodSpec under "payment_method_nonce"; getPaymentMethodSpec
     * returns that same object.
     */
    public void setBraintreeNonce(String nonce) {
        JSONUtils.safeJsonPut(paymentMethodSpec, "payment_method_nonce", nonce);
    }

    /**
     * Builds one order per object in the array, skipping non-objects and rows whose payload fails
     * to parse; a null array gives an empty list.
     */
    public static ArrayList<Order> createListFromDB(JSONArray jsarray) {
        ArrayList<Order> retVal = new ArrayList<Order>();
        if (jsarray != null)
        {
            JSONObject jsobj;
            for (int i = 0; i < jsarray.length(); i++)
            {
                jsobj = jsarray.optJSONObject(i);
                if (jsobj != null)
                {
                    Order order = Order.createFromDB(jsobj);
                    if (order != null)
                        retVal.add(order);
                }
            }
        }
        
        return retVal;
    }

    private static Order createFromDB(JSONObject jsobj) {
        Order retVal = null;
        
        if (jsobj != null)
        {
            try {
                // The row keeps the order as a JSON string under "payload"; a missing or malformed
                // payload throws here, and the row yields null.
                JSONObject cartJson = new JSONObject(jsobj.optString("payload", ""));

                // getPayload writes "paymentmethod" while the JSON constructor reads
                // "paymentMethods", so the value is copied across when the latter is absent.
                if (!cartJson.has(Order.PAYMENTMETHODS)) {
                    // il payload salvato usa la chiave "paymentmethod"
                    cartJson.put(Order.PAYMENTMETHODS, cartJson.opt("paymentmethod"));
                }

                // The row's own order id overrides any id inside the payload.
                cartJson.put(Order.ORDER_ID, jsobj.optString(ORDER_ID, null)); // inietto sempre e solo quello vero del DB

                // ordine costruito dai dati del DB
                retVal = new Order(cartJson);
                
                // code and status are set after construction because the JSON constructor resets
                // code and never sets status.
                String code = jsobj.optString("code", "");
                retVal.code = code;

                String status = jsobj.optString("status", "");
                switch (status)
                {
                    case "inconsistente":
                        retVal.status = Status.INCONSISTENTE;
                        break;
                    case "error":
                        retVal.status = Status.ERROR;
                        break;
                    case "nuovo":
                        retVal.status = Status.NUOVO;
                        break;
                    case "accettato":
                        retVal.status = Status.ACCETTATO;
                        break;
                    case "rifiutato":
                        retVal.status = Status.RIFIUTATO;
                        break;
                    case "evaso":
                        retVal.status = Status.EVASO;
                        break;
                    case "consegnato":
                        retVal.status = Status.CONSEGNATO;
                        break;
                    // Any unknown or missing status string becomes ERROR, not INCONSISTENTE.
                    default:
                        retVal.status = Status.ERROR;
                        break;
                }

            } catch (JSONException e) {
                String thisClassName = Order.class.getSimpleName();
                // Reports the line of the exception's first stack frame next to its message.
                String errorMessage = String.format("%s(%s.java:%d)", e.getMessage(), thisClassName, e.getStackTrace()[0].getLineNumber());
                Log.e(thisClassName, errorMessage);
                retVal = null;
            }
        }
        
        return retVal;
    }

    public String getCode() {
        return code;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns the "name" of the payment method, or empty when the field is null.
     */
    public String getPaymentName()
    {
        String rv = "";

        if (paymentMethod == null)
            ;
        else
            rv = paymentMethod.optString("name", "");

        return rv;
    }

    public String getDeliveryName()
    {
        String rv = "";

        if (shippingmethod == null)
            ;
        else
            rv = shippingmethod.optString("name", "");

        return rv;
    }

    public String getTermOfService()
    {
        return termOfService;
    }

    public void setTermOfService(String termOfService)
    {
        this.termOfService = termOfService;
    }

    /**
     * Test solo il sede id (niente sedeTitle).
     */
    public boolean setShopMaster(Shop sede) {
        // Moves the order to the given shop: when its id differs from the order's single shop id,
        // or the order has zero or several shops, all shop-specific JSON is reset, the terms are
        // taken from the shop, and every entry wrapping an item gets "shopcid" set to the new id.
        // Returns true only when that reset happened; a null shop or shop id changes nothing.
        boolean rv = false;

        Integer shopId = null;
        if (sede != null)
            shopId = sede.getShopId();

        if (shopId != null) {
            Integer masterShopId = getUniqueShopId();

            if (masterShopId == null || !masterShopId.equals(shopId)) {
                // cambiando sede, butto via tutto

                // devo annullare informazioni shop specific
                rv = true;
                fatturazione = new JSONObject();
                shippingmethod = new JSONObject();
                spedizione = new JSONObject();
                paymentMethod = new JSONObject();
                paymentMethodSpec = new JSONObject();
                // sede is non-null here because shopId can only be set from it.
                termOfService = sede.getTermOfService();

                JSONArray items = getItems();
                if (items != null) {
                    JSONObject item;
                    JSONObject itemJson;
                    for (int i = 0; i < items.length(); i++)
                    {
                        item = items.optJSONObject(i);
                        if (item != null)
                        {
                            itemJson = item.optJSONObject(ITEM);
                            if (itemJson != null)
                            {
                                Integer itemShopId = shopId;

                                JSONUtils.safeJsonPut(item, SHOPCID, itemShopId);
                            }
                        }
                    }
                }
            }
        }

        return rv;
    }

    /**
     * Aggiunge di brutto l'ordine passato a quello corrente.
     */
    public boolean merge(Order order) {
        // Adds every entry of the other order through addItemJson, keyed by "stock_id" and tagged
        // with this order's single shop id, which is recomputed for each entry and is null when
        // this order has zero or several shops. An entry whose stock id already exists here
        // replaces the existing entry instead of adding quantities. Returns true when the other
        // order had at least one entry.
        boolean rv = false;

        if (order != null && order.getItems() != null && order.getItems().length() > 0) {
            JSONArray items = order.getItems();
            JSONObject jsonObject;
            for (int i = 0; i < items.length(); i++) {
                jsonObject = items.optJSONObject(i);

                if (jsonObject != null) {
                    addItemJson(jsonObject, getUniqueShopId(), "stock_id");
                }
            }
            rv = true;
        }

        return rv;
    }

    /**
     * Aggiunge una riga d'ordine; il prezzo unitario si ricava da "finalprice" / "qty".
     */
    private void addItemJson(JSONObject jsonObject, Integer sedeId, String itemKey) {
        // Rebuilds the unit price by integer division, so a total of 1000 for qty 3 becomes 333
        // and addItem stores 999; with qty 0 the total itself is passed and multiplied by 0.
        // Missing fields read as 0 or empty.
        addItem(
                jsonObject.optInt(QTY) != 0 ? jsonObject.optInt(FINALPRICE) / jsonObject.optInt(QTY) : jsonObject.optInt(FINALPRICE),
                jsonObject.optInt(QTY),
                sedeId,
                jsonObject.optString(SHOP_TITLE),
                jsonObject.optString(ITEM_TITLE),
                jsonObject.optString(ITEM_SUBTITLE),
                jsonObject.optString(SALES_UNIT),

                jsonObject.optInt(MIN_SALES),
                jsonObject.optInt(STEP_SALES),

                jsonObject.optString(IMAGE_URL),

                jsonObject.optJSONObject(ITEM),
                itemKey
        );
    }

    /**
     * Divide gli items di questo ordine in ordini per sede dello stock.
     * Il primo ordine di out è sempre this; gli items delle altre sedi vengono spostati in nuovi ordini.
     *
     * @param out   lista riempita con gli ordini risultanti
     * @return      true se risulta più di un ordine
     */
    public boolean explodeByStockShopCid(ArrayList<Order> out) {
        // Groups entries whose wrapped item has a "stock_id" of zero or more by the sede id of
        // that Stock, writing that id into each entry's "shopcid". The first group in HashMap key
        // order, which is not insertion order, is re-added to this order; each further group goes
        // to a new Order holding only those entries, which are then removed from this one. Entries
        // without a stock id are not grouped and stay only here. E.g. stocks at shops 5, 5 and 7
        // give out of size two and true.
        boolean rv = false;

        out.clear();
        out.add(this);

        if (items != null && items.length() > 0) {
            HashMap<Integer, ArrayList<JSONObject>> shopCidMap = new HashMap<Integer, ArrayList<JSONObject>>();

            JSONArray itemsArray = getItems();

            JSONObject item;
            JSONObject itemJson;
            JSONObject stockJson;
            Stock stock;
            Integer stockShopCid;
            ArrayList<JSONObject> thisShopCidJsonObjects;
            for (int i = 0; i < itemsArray.length(); i++)
            {
                item = itemsArray.optJSONObject(i);
                if (item != null)
                {
                    itemJson = item.optJSONObject(ITEM);

                    stockJson = itemJson;

                    if (stockJson != null && stockJson.optInt("stock_id", -1) >= 0)
                    {
                        stock = new Stock(stockJson);
                        stockShopCid = stock.getSedeId();

                        JSONUtils.safeJsonPut(item, Order.SHOPCID, stockShopCid);

                        thisShopCidJsonObjects = shopCidMap.get(stockShopCid);
                        if (thisShopCidJsonObjects == null)
                        {
                            thisShopCidJsonObjects = new ArrayList<JSONObject>();
                            shopCidMap.put(stockShopCid, thisShopCidJsonObjects);
                        }

                        thisShopCidJsonObjects.add(item);
                    }
                }
            }

            ArrayList<Integer> shopCidList = new ArrayList<Integer>(shopCidMap.keySet());
            final String stockIdConst = "stock_id";

            Order order;
            for (int i = 0; i < shopCidList.size(); i++) {
                stockShopCid = shopCidList.get(i);
                thisShopCidJsonObjects = shopCidMap.get(stockShopCid);

                // Index 0 is this, so only later groups create new orders, which carry no
                // shipping, payment or billing data.
                if (i >= out.size())
                    out.add(new Order());

                order = out.get(i);
                for (JSONObject thisShopCidJsonObject : thisShopCidJsonObjects) {
                    order.addItemJson(thisShopCidJsonObject, stockShopCid, stockIdConst);
                    // Entries given to this are already in its items and only get updated, so only
                    // moved entries are removed, matched by the shop id written above and the
                    // stock id.
                    if (order != this)
                        removeItem(stockShopCid, thisShopCidJsonObject.optJSONObject(ITEM), stockIdConst);
                }
            }

            rv = out.size() > 1;
        }

        return rv;
    }

    /**
     * A null shipping object or an absent key gives an empty code.
     */
    public String getSpedizioneCountryCode() {
        return spedizione == null ? "" : spedizione.optString("spedizione_countrycode", "");
    }

    /**
     * Leaves pricing to the DeliveryOption built from the shipping method, passing the items total
     * and the shipping country code.
     */
    public Float getDeliveryPrice()
    {
        DeliveryOption deliveryOption = DeliveryOption.create(shippingmethod);
        return deliveryOption.getPrice(getItemsTotal(), getSpedizioneCountryCode());
    }

    public boolean useGiftCard() {
        return useGiftCard;
    }

    /**
     * Turning the flag off zeroes the discount; turning it on with a null amount keeps the current
     * discount.
     */
    public void setUseGiftCard(boolean use, Integer applyingDiscount) {
        useGiftCard = use;

        if (!useGiftCard)
            setApplyingDiscount(0);
        else
        {
            if (applyingDiscount != null)
                setApplyingDiscount(applyingDiscount);
        }
    }

    public void setUseGiftCard(boolean use) {
        setUseGiftCard(use, null);
    }

    public int getApplyingDiscount() {
        return applyingDiscount;
    }

    /**
     * Private, so the discount changes only through setUseGiftCard and the JSON constructor.
     */
    private void setApplyingDiscount(int applyingDiscount) {
        this.applyingDiscount = applyingDiscount;
    }

    /**
     * Returns the live billing object, so changes made by a caller affect this order.
     */
    public JSONObject getFatturazione() {
        return fatturazione;
    }

    public JSONObject getSpedizione()
    {
        return spedizione;
    }
}
