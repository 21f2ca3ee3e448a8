/*
 * Holds one catalogue product parsed from JSON and exposes it both as a card item and as detail
 * data. The constructor keeps the JSON and parses it at once; a null JSON leaves every field at
 * its default. Title and description fall back from the plain key to "_en" and then "_it" when
 * empty, and prices that are missing, zero or negative become null so callers can tell an absent
 * price apart. Stocks are parsed before galleryAll is completed, because galleryAll starts from
 * the product gallery and then receives each stock's gallery images.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import com.pelsavik.android.StringUtils;
import com.pelsavik.optimum.android.helper.CardHolderItem;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Gallery;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product implements CardHolderItem {

    private int productId;
    private String code;
    private String vendorCode;
    private String title;
    private String detailSubtitle = "";
    private String description;
    /**
     * Null when the JSON has no positive price; the other Float prices follow the same rule.
     */
    private Float price;
    private Float minPrice;
    private Float maxPrice;
    private Float calculatedPrice;
    private Date dateCreation;
    private boolean inEvidenza;
    private Gallery gallery;
    private Gallery galleryAll;
    private ImageHolder cover;
    private ArrayList<Stock> stocks = new ArrayList<>();
    private String unitSales = "";
    /**
     * Defaults kept when the JSON is null; parse replaces them with min_sales and step_sales,
     * which again default to 1.
     */
    private Integer minSales = 1;
    private Integer stepSales = 1;
    private LinkedHashMap<String, String> relatedUrls = new LinkedHashMap<>();

    private final JSONObject json;

    /* CONSTRUCTORS */

    public Product(JSONObject json) {
        this.json = json;
        parse();
    }

    /* PARSING */

    private void parse() {
        // With null JSON, productId stays 0 while title, description, galleries, cover and prices
        // stay null.
        if (null == json) return;

        // A missing product_id gives -1.
        productId = json.optInt("product_id", -1);
        code = json.optString("code");
        vendorCode = json.optString("vendor_code");

        // Only an exactly empty title falls back; whitespace or the text "null" is kept as is.
        title = json.optString("titolo", "");
        if (title.isEmpty()) {
            title = json.optString("titolo_en", "");
        }
        if (title.isEmpty()) {
            title = json.optString("titolo_it", "");
        }

        description = json.optString("descrizione", "");
        if (description.isEmpty()) {
            description = json.optString("descrizione_en", "");
        }
        if (description.isEmpty()) {
            description = json.optString("descrizione_it", "");
        }

        description = StringUtils.stripShortCodes(description);


        dateCreation = null;
        // A missing or empty created leaves dateCreation null, and a string the formatter cannot
        // parse is ignored the same way.
        String created = json.optString("created", null);
        if (created != null && !created.isEmpty()) {
            try {
                dateCreation = Post.DateFormatter.parse(created);
            } catch (ParseException e) {}
        }


        // Read as a double and narrowed to float; e.g. 0 or -1 becomes null, while 12.5 stays
        // 12.5f.
        price = Double.valueOf(json.optDouble("price", 0)).floatValue();
        if (price <= 0) {
            price = null;
        }

        calculatedPrice = Double.valueOf(json.optDouble("calculated_price", 0)).floatValue();
        if (calculatedPrice <= 0) {
            calculatedPrice = null;
        }

        minPrice = Double.valueOf(json.optDouble("price_min", 0)).floatValue();
        if (minPrice <= 0) {
            minPrice = null;
        }

        maxPrice = Double.valueOf(json.optDouble("price_max", 0)).floatValue();
        if (maxPrice <= 0) {
            maxPrice = null;
        }

        inEvidenza = json.optInt("in_evidenza", 0) != 0;

        // Two separate Gallery objects are built from the same JSON; only galleryAll receives
        // stock images below.
        gallery = new Gallery(json.optJSONObject("gallery"));
        galleryAll = new Gallery(json.optJSONObject("gallery"));

        cover = null;
        JSONObject jsonCover = json.optJSONObject("cover");
        if (jsonCover != null) {
            cover = new ImageHolder(jsonCover);
        }

        stocks = Stock.create(json.optJSONArray("stocks"));
        unitSales = json.optString("unit_sales", "");
        minSales = json.optInt("min_sales", 1);
        stepSales = json.optInt("step_sales", 1);

        // Stock galleries are appended in stock order; a stock without a gallery adds nothing.
        for (Stock stock : stocks) {
            Gallery stockGallery = stock.getGallery();
            if (stockGallery != null) {
                galleryAll.addImages(stockGallery.getImages());
            }
        }

        JSONObject aRelatedUrls = json.optJSONObject("related_urls");
        if (aRelatedUrls != null) {
            Iterator keys = aRelatedUrls.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = (String)keys.next();
                    if (key != null) {
                        String value = aRelatedUrls.optString(key);
                        // Keeps only entries whose value is non-empty and not the text "null", in
                        // the JSON's key order.
                        if (value != null && (!value.isEmpty() && !value.equalsIgnoreCase("null"))) {
                            relatedUrls.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /* FACTORY */

    public static ArrayList<Product> createList(JSONArray jsonArray) {
        // A null array gives an empty list, and elements that are not objects are skipped.
        ArrayList<Product> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject currentJson = jsonArray.optJSONObject(i);
                if (currentJson != null) {
                    Product product = new Product(currentJson);
                    list.add(product);
                }
            }
        }
        return list;
    }

    /* GETTERS */

    public int getId() { return productId; }

    @Override
    public String getCardTitle() { return title; }

    @Override
    public String getCardSubtitle() {
        return description;
    }

    @Override
    public ImageHolder getCover() {
        return cover;
    }

    @Override
    public boolean isInEvidenza() { return inEvidenza; }

    @Override
    public Float getPrice() {
        return price;
    }

    @Override
    public Float getSecondPrice() {
        return getCalculatedPrice();
    }

    @Override
    public Float getMinPrice() {
        return minPrice;
    }

    @Override
    public Float getMaxPrice() {
        return maxPrice;
    }

    public Float getCalculatedPrice() {
        return calculatedPrice;
    }


    public String getTitle() {return title;}

    public JSONObject getJson() {
        return json;
    }


    public String getDetailTitle() {
        return title;
    }

    public String getDetailSubtitle() {
        return detailSubtitle;
    }

    public String getDescription() {
        return description;
    }

    public Gallery getGallery() {
        return gallery;
    }

    public Gallery getAllImages() { return galleryAll; }

    @Override
    public ArrayList<Stock> getStocks() { return stocks; }

    @Override
    public String getUnitSales() { return unitSales; }

    public Integer getMinSales() { return minSales; }

    public Integer getStepSales() { return stepSales; }

    public LinkedHashMap<String, String> getRelatedUrls() { return relatedUrls; }
}
