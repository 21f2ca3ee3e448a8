/*
 * Describes one delivery option parsed from JSON: its method, display texts, flat price, free-over
 * threshold and a per-country table of tiered international costs. While parsing, each client
 * country is resolved to the most specific price table (country, then zone, then default), and
 * excluded countries are left out. getPrice applies free-over first, then the country table for
 * international shipping, and otherwise the flat price. getTitle joins a label with that price as
 * formatted by EcommerceManager, and getJson writes the raw JSON back with the current fields laid
 * over it.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.res.Resources;
import android.util.Log;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOption {
    private Method method = Method.UNKNOWN;
    private String description = "";
    private String extraText = "";
    /**
     * Defaults to a random UUID, so an option without a name still gets a distinct one.
     */
    private String name = UUID.randomUUID().toString();
    private Float price = 0.f;
    /**
     * -1 means there is no free-shipping threshold.
     */
    private int freeOver = -1;
    private HashMap<String, CountryShippingInfo> countryShippingInfos = new HashMap<>();
    private JSONObject prices;
    private JSONObject rawJson;

    /**
     * Instances come from create, which fills them from JSON.
     */
    protected DeliveryOption() {}

    public static DeliveryOption create(JSONObject raw) {
        // A null input gives null rather than an empty option.
        if (raw == null) return null;

        DeliveryOption deliveryOption = new DeliveryOption();
        deliveryOption.parseJson(raw);

        return deliveryOption;
    }

    private void parseJson(JSONObject raw) {
        // optInt keeps only the integer part, so a JSON price of 4.9 is stored as 4.0; free_over
        // below is read the same way.
        setPrice((float) raw.optInt("price", 0));
        freeOver = raw.optInt("free_over", -1);
        setName(raw.optString("name", ""));
        // A missing or unrecognised method becomes UNKNOWN.
        setMethod(raw.optString("method", ""));
        setDescription(raw.optString("description", ""));
        setExtraText(raw.optString("extratext", ""));
        populateCountryShippingInfos(raw.optJSONObject("prices"));
        // The raw object is kept so getJson can preserve keys this class does not model.
        rawJson = raw;
    }

    /**
     * Copies the raw JSON through a string round-trip so the puts below do not change rawJson,
     * then overwrites the modelled keys. A null value passed to put removes that key, so an
     * UNKNOWN method or missing prices drops "method" or "prices" from the output. Any put failure
     * returns null.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        if (rawJson != null) {
            // If the copy fails, the output starts from an empty object and holds only the
            // modelled keys.
            try { json = new JSONObject(rawJson.toString()); }
            catch (JSONException exRaw) { json = new JSONObject(); }
        }

        try {
            json.put("price", price);
            json.put("free_over", freeOver);
            json.put("name", this.getName());
            json.put("method", this.getMethod().getValue());
            json.put("description", this.description);
            json.put("extratext", this.extraText);
            json.put("prices", this.prices);

        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            json = null;
        }

        return json;
    }

    private void setPrice(float price) {
        this.price = price;
    }

    protected void setMethod(String method) {
        this.method = Method.parse(method);
    }

    public Method getMethod() {
        return method;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    /**
     * Rebuilds the table from scratch each call; with null prices it stays empty, and every
     * international price becomes -1.
     */
    private void populateCountryShippingInfos(JSONObject prices) {
        this.prices = prices;
        this.countryShippingInfos = new HashMap<>();
        if (this.prices == null) return;

        // A missing "default" still gives a fallback, an empty table whose getCost returns -1.
        CountryShippingInfo fallback = new CountryShippingInfo(this.prices.optJSONObject("default"));
        HashMap<String, CountryShippingInfo> zoneCosts = new HashMap<>();
        JSONObject zones = this.prices.optJSONObject("zones");
        if (zones != null) {
            Iterator<String> it = zones.keys();
            if (it != null) {
                while (it.hasNext()) {
                    String zone = it.next();
                    if (zone == null) continue;

                    JSONObject priceInfo = zones.optJSONObject(zone);
                    if (priceInfo == null) continue;

                    zoneCosts.put(zone, new CountryShippingInfo(priceInfo));
                }
            }
        }

        HashMap<String, CountryShippingInfo> countryCosts = new HashMap<>();
        JSONObject countrys = this.prices.optJSONObject("countries");
        if (countrys != null) {
            Iterator<String> it = countrys.keys();
            if (it != null) {
                while (it.hasNext()) {
                    String country = it.next();
                    if (country == null) continue;

                    JSONObject priceInfo = countrys.optJSONObject(country);
                    if (priceInfo == null) continue;

                    countryCosts.put(country, new CountryShippingInfo(priceInfo));
                }
            }
        }

        ArrayList<String> zonesEx = new ArrayList<>();
        ArrayList<String> countriesEx = new ArrayList<>();
        // An excluded country or zone gets no entry, even when a specific price exists for it.
        JSONObject excludes = this.prices.optJSONObject("excludes");
        if (excludes != null) {
            JSONArray zonesExJson = excludes.optJSONArray("zones");
            if (zonesExJson != null) {
                for (int i = 0; i < zonesExJson.length(); i++) {
                    zonesEx.add(zonesExJson.optString(i,""));
                }
            }

            JSONArray countriesExJson = excludes.optJSONArray("countries");
            if (countriesExJson != null) {
                for (int i = 0; i < countriesExJson.length(); i++) {
                    countriesEx.add(countriesExJson.optString(i,""));
                }
            }
        }

        // Only countries from the client list get entries, and their codes are uppercased, so JSON
        // country keys and excluded countries must be uppercase to match.
        ArrayList<CountryAdapter.CountryEntry> countries = OptimumApplication.getInstance().getClientCountries();
        for (CountryAdapter.CountryEntry c : countries) {
            String iso = c.getCode();
            String zone = c.getZone();
            if ((countriesEx.contains(iso)) ||
                (zonesEx.contains(zone))) continue;

            // For "IT" in zone "EU": a "countries" entry for IT wins, then a "zones" entry for EU,
            // then the default table.
            CountryShippingInfo scelto = countryCosts.get(iso);
            if (scelto == null) scelto = zoneCosts.get(zone);
            if (scelto == null) scelto = fallback;
            if (scelto != null) this.countryShippingInfos.put(iso, scelto);
        }
    }

    /**
     * A null or empty name is replaced by a new random UUID, not by "".
     */
    public void setName(String name) {
        if (name == null || name.isEmpty()) {
            this.name = UUID.randomUUID().toString();
            return;
        }

        this.name = name;
    }

    /**
     * Returns -1 when the country has no table, because it is unknown, excluded or no prices were
     * given.
     */
    private Float calcInternationalShippingCost(String country, Float totOrdini) {
        CountryShippingInfo csi = this.countryShippingInfos.get(country);
        if (csi == null) return -1.f;

        return csi.getCost(totOrdini);
    }

    /**
     * With freeOver 50, a total of 60 costs 0 whatever the method. With a total of 40, an
     * international option uses the country table and any other uses the flat price. A null total
     * skips the free-over check.
     */
    public Float getPrice(Float totOrdini, String country) {
        if ((this.freeOver >= 0) &&
            (totOrdini != null) &&
            (this.freeOver <= totOrdini)) return 0.f;

        if (Method.SPEDIZIONE_INTERNAZIONALE == this.getMethod()) {
            return calcInternationalShippingCost(country, totOrdini);
        }

        return price;
    }

    /**
     * International shipping always shows the resource text, and a JSON "extratext" is ignored for
     * it.
     */
    public String getExtraText(Resources res) {
        if (Method.SPEDIZIONE_INTERNAZIONALE != this.getMethod()) return this.extraText;

        return res.getString(R.string.international_shipping_extratext);
    }

    public String getName() {
        return name;
    }

    /**
     * A non-empty description is used as the label; otherwise the method picks one. The price in
     * brackets comes from getPrice, so -1 for an unserved country is also passed to
     * formatDeliveryOption.
     */
    public String getTitle(Resources res, Float totOrdini, String paeseSpedizione) {
        String title = "";
        if (!this.description.isEmpty()) {
            title += this.description;
        }
        else {
            switch (this.getMethod()) {
                case RITIRO:
                    title += res.getString(R.string.pickup_location);
                    break;
                case SPEDIZIONE:
                case SPEDIZIONE_INTERNAZIONALE:
                    title += res.getString(R.string.standard_delivery);
                    break;
                default:
                    title += "UNKNOWN";
                    break;
            }
        }
        EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
        title += " (" + ecommerceManager.formatDeliveryOption(this.getPrice( totOrdini, paeseSpedizione )) + ")";
        return title;
    }

    /**
     * Each constant's value is the string used for "method" in the JSON; UNKNOWN has none.
     */
    public enum Method {
        UNKNOWN(null),
        RITIRO("ritiro"),
        SPEDIZIONE("spedizione"),
        SPEDIZIONE_INTERNAZIONALE("spedizione_internazionale");

        private String value;

        private Method(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on the value; null or any other string gives UNKNOWN,
         * because UNKNOWN's null value is skipped.
         */
        public static Method parse(String value) {
            for (Method m : Method.values()) {
                if ((m.getValue() != null) &&
                    (m.getValue().equals(value))) return m;
            }

            return Method.UNKNOWN;
        }
    }
}
