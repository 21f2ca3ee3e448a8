package com.pelsavik.optimum.android.helper.ecommerce;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Gallery;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stock
{

    // the constant associated to the always available quantity
    private static final Integer ALWAYS_AVAILABLE_QTA = -99;


    /**
     * Create a list of stock item given a valid JSON array
     * @param stocks - a valid JSON array of stocks data
     * @return an ArrayList<Stock> object with parsed stock values
     */
    public static ArrayList<Stock> create(JSONArray stocks)
    {
        ArrayList<Stock> retVal = new ArrayList<>();

        if (stocks != null) {
            for (int i=0; i < stocks.length(); i++) {
                JSONObject jsonObject = stocks.optJSONObject(i);
                if (jsonObject != null) {
                    retVal.add(new Stock(jsonObject));
                }
            }
        }

        return retVal;
    }


    /**
     * (read-only) JSONObject containing the value of this stock
     */
    private JSONObject json;
    private Integer stockId;
    private Integer productId;
    private Integer sedeId; // the stock seller/shop identifier
    private String code;
    private Float price;
    private Float calculatedPrice;
    private Float delivery;
    private Integer qta;
    private Gallery gallery;
    private ImageHolder cover;
    private HashMap<String, String> features = new HashMap<>();


    public Stock(JSONObject js)
    {
        this.json = js;
        parse();
    }

    private void parse()
    {
        if (json != null) {
            this.stockId = json.optInt("stock_id", -1);
            // optInt falls back to -1, so a missing or negative id is stored as null and its
            // getter returns null.
            if (this.stockId < 0) this.stockId = null;
            this.productId = json.optInt("product_id", -1);
            if (this.productId < 0) this.productId = null;
            this.sedeId = json.optInt("sede_id", -1);
            if (this.sedeId < 0) this.sedeId = null;
            this.code = json.optString("code", "");
            // A missing price reads as 0. Narrowing to float keeps about 7 significant digits.
            this.price = (float)json.optDouble("price", 0);
            this.calculatedPrice = (float)json.optDouble("calculated_price", 0);
            this.delivery = (float)json.optDouble("delivery_amount", 0);
            // A missing quantity reads as 0, which isAvailable() treats as unavailable.
            this.qta = json.optInt("qta", 0);
            // A Gallery is always built, even when "gallery" is absent and null is passed in.
            this.gallery = new Gallery(json.optJSONObject("gallery"));
            this.cover = null;
            JSONObject tmp = json.optJSONObject("cover");
            if (tmp != null) {
                this.cover = new ImageHolder(tmp);
            }
            this.features = new HashMap<>();
            JSONObject features = json.optJSONObject("features_values");
            if (features != null) {
                Iterator<String> iterator = features.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String val = features.optString(key, "");
                    this.features.put(key, val);
                }
            }
        }
    }

    public HashMap<String, String> getFeatures() {
        // Returns a copy, so callers cannot change this stock's feature map.
        return new HashMap<>(this.features);
    }

    public Integer getSedeId()
    {
        return this.sedeId;
    }

    public Float getPrice()
    {
        // The raw parsed price is returned without an application or ecommerce manager; otherwise
        // the manager decides and gets the raw price as its default.
        OptimumApplication application = OptimumApplication.getInstance();
        if (application == null) {
            return this.price;
        }
        EcommerceManager ecommerceManager = application.getEcommerceManager();
        if (ecommerceManager == null) {
            return this.price;
        }
        return ecommerceManager.getStockPrice(this, this.price);
    }

    public Float getCalculatedPrice()
    {
        OptimumApplication application = OptimumApplication.getInstance();
        if (application == null) {
            return this.calculatedPrice;
        }
        EcommerceManager ecommerceManager = application.getEcommerceManager();
        if (ecommerceManager == null) {
            return this.calculatedPrice;
        }
        return ecommerceManager.getStockCalculatedPrice(this, this.calculatedPrice);
    }

    // return true if every searched feature matches our feature set and, when a "sede_id" is
    // searched, it matches the seller of this stock
    public boolean matchFeatures(HashMap<String, String> searchedFeatures)
    {
        // get the current stock features => [feature name, feature value]
        HashMap<String, String> currentFeatures = getFeatures();

        // each searched feature other than the seller must be present in our features with the
        // same value. If the searched list is empty, every stock matches
        for (Map.Entry<String, String> searchedFeature : searchedFeatures.entrySet())
        {
            if (searchedFeature.getKey().equals("sede_id")) continue;
            // check match on feature/label (names) and their respective values
            if (!currentFeatures.containsKey(searchedFeature.getKey())) return false;
            // Stored feature values come from optString with a "" fallback, so after containsKey
            // this get() returns a value to compare.
            if (!currentFeatures.get(searchedFeature.getKey()).equals(searchedFeature.getValue())) return false;
        }

        // if a seller has been requested, this stock must belong to it
        if (searchedFeatures.containsKey("sede_id"))
        {
            if (!Integer.valueOf(searchedFeatures.get("sede_id")).equals(this.getSedeId())) return false;
        }

        return true;
    }

    public Float getDelivery()
    {
        return this.delivery;
    }

    public Integer getQta()
    {
        return this.qta;
    }

    public Integer getStockId()
    {
        return stockId;
    }


    public JSONObject getJson()
    {
        JSONObject retVal = null;
        try {
            // Copies by re-parsing the text, so changes to the result do not reach the stored
            // object; a JSONException yields null.
            retVal = new JSONObject(this.json.toString());
        }
        catch (JSONException ex) {
            // ignore ex
        }
        return retVal;
    }


    public Gallery getGallery()
    {
        return this.gallery;
    }

    public ImageHolder getCover() {
        return this.cover;
    }


    /**
     * Keys are sorted by raw feature name so the order does not depend on HashMap iteration.
     * Titles and values are replaced by the Feature translation only when it is non-empty. With
     * {"size":"M","color":"red"} and no Feature entries this gives "color: red - size: M"; no
     * features gives "".
     */
    public String buildSubtitleStock(HashMap<String, Feature> stFeatures)
    {
        ArrayList<String> vals = new ArrayList<>();

        Set<String> fk = features.keySet();
        ArrayList<String> fks = new ArrayList<String>(fk);
        Collections.sort(fks);

        for (String title : fks) {
            String feature = features.get(title);

            Feature f = stFeatures.get(title);
            if (f != null) {
                String translatedTitle = f.getTitle();
                String translatedValue = f.getTranslatedValue(feature);
                if (translatedTitle != null && !translatedTitle.isEmpty()) title = translatedTitle;
                if (translatedValue != null && !translatedValue.isEmpty()) feature = translatedValue;
            }

            String s = String.format("%s: %s", title, feature);
            vals.add(s);
        }

        String subTitle = StringUtils.join(vals, " - ");
        return subTitle;
    }


    /**
     * Return the best cover image for the stock represented by this Stock class.
     * @param product - the product instance in which we search for a cover.
     * @return a string containing the URL address of the product image, or null if there's no way to get the image
     */
    public String buildCoverUrl(Product product)
    {
        String retVal = null;
        ImageHolder cover = getCover();
        if (cover == null) {
            cover = product.getCover();
        }
        if (cover != null) {
            retVal = cover.getUrl("290X290Fcropped.jpg");
        }
        return retVal;
    }


    /**
     * Returns null when the lookup is null, the stock has no seller, or the seller is not in the
     * lookup.
     */
    public String getSellerTitle(HashMap<Integer, Shop> shopLookup)
    {
        String retVal = null;
        if (shopLookup != null) {
            Integer shopId = getSedeId();
            Shop sedeShop = shopLookup.get(shopId);
            if (sedeShop != null) {
                retVal = sedeShop.getTitle();
            }
        }
        return retVal;
    }



    public boolean isAlwaysAvailable()
    {
        return getQta().equals(ALWAYS_AVAILABLE_QTA);
    }



    /**
     * Check if this stock is available in order to process (globally) an order
     * @return true if this stock is available, false otherwise
     */
    public boolean isAvailable()
    {
        return (isAlwaysAvailable() || getQta() > 0);
    }


    // A class for storing feature objects
    public static class FeatureTR
    {
        private final JSONObject json; // the JSON object holding the values assigned to the feature
        private String name = "";
        private String value = "";
        private String title = "";
        private String label = "";

        private FeatureTR(String n, JSONObject jf)
        {
            // A null name is stored as "", so getName() never returns null.
            this.name = (n == null ? "" : n);
            this.json = jf;
            parse();
        }


        /**
         * Returns null for a null feature, so parse() always has a JSON object to read.
         */
        public static FeatureTR create(String key, JSONObject feature) {
            return (feature == null ? null : new FeatureTR(key, feature));
        }


        private void parse()
        {
            // The title falls back from "title" to "title_en" to "title_it", and the label follows
            // the same order; either ends as "" when all are missing.
            this.value = this.json.optString("value", "");
            this.title = this.json.optString("title", "");
            if (this.title.isEmpty()) this.title = this.json.optString("title_en", "");
            if (this.title.isEmpty()) this.title = this.json.optString("title_it", "");
            this.label = this.json.optString("label", "");
            if (this.label.isEmpty()) this.label = this.json.optString("label_en", "");
            if (this.label.isEmpty()) this.label = this.json.optString("label_it", "");
        }


        public String getName() {
            return name;
        }
        public String getValue() {
            return value;
        }
        public String getTitle() {
            return title;
        }
        public String getLabel() {
            return label;
        }
    }
}
