/*
 * Models a loyalty card built from a service JSON object, and can turn itself into a compact JSON
 * string and back. The public constructor runs parse(), which maps the service keys, falls back
 * across localized titles, reads text colors from a template payload and lets the application's
 * fidelity manager replace the card number. serialize() writes the fields under camelCase keys,
 * and deserialize() feeds that text to the private string constructor. Operations travel through
 * FidelityOperation: its parse() builds them from the service array, and its serialize() embeds
 * their raw JSON as text that the string constructor parses again.
 */
package com.pelsavik.optimum.android.helper.fidelity;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fidelity
{

    /**
     * Orders cards by title with String.compareTo, so the order is case-sensitive and follows
     * UTF-16 code units.
     */
    public static Comparator<Fidelity> COMPARE_BY_NAME = new Comparator<Fidelity>()
    {
        @Override
        public int compare(Fidelity one, Fidelity other)
        {
            return one.getTitle().compareTo(other.getTitle());
        }
    };

    /**
     * The same pattern is used by parse(), the string constructor and serialize(), so lastUpdate
     * is written and read back in one format; each instance has its own formatter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);

    /**
     * Stays null when the service gave no non-negative "fidelity_id".
     */
    private Integer fidelityId;
    private String title;
    private String cardNumber;
    private String externalaccountid;
    private Integer sedeId;
    private Integer templateId;
    private String imageUrl;
    private String imageBackUrl;
    /**
     * ARGB ints from Color.parseColor; null when the template payload gives no color.
     */
    private Integer frontTextColor;
    private Integer backTextColor;
    private Integer amount;
    private String type;
    private String url;
    private Date lastUpdate;
    private String holderName = "";
    /**
     * Never null after either constructor, because a missing array yields an empty list.
     */
    private ArrayList<FidelityOperation> operations;
    private String shopCode;
    private int discountToCharge = 0;
    /**
     * Both constructors assign it through optInt, so getMinPriceForDiscount() always has a value
     * to unbox; a missing key gives 0.
     */
    private Integer minPriceForDiscount;

    public Fidelity(JSONObject jsonObject)
    {
        parse(jsonObject);
    }

    /**
     * Reads the camelCase keys written by serialize(), not the service keys read by parse().
     * Missing ints become 0 rather than null. Text that is not valid JSON throws AssertionError.
     */
    private Fidelity(String op)
    {
        try {
            JSONObject jo = new JSONObject(op);
            this.fidelityId = jo.optInt("fidelityId");
            this.title = jo.optString("title");
            this.cardNumber = jo.optString("cardNumber");
            this.externalaccountid = jo.optString("externalaccountid");
            this.sedeId = jo.optInt("sedeId");
            this.templateId = jo.optInt("templateId");
            this.imageUrl = jo.optString("imageUrl");
            this.imageBackUrl = jo.optString("imageBackUrl");
            this.amount = jo.optInt("amount");
            this.type = jo.optString("type");
            this.url = jo.optString("url");
            // The epoch default is kept when the stored text is missing or doesn't parse, since
            // sdf.parse("") throws; the error is logged.
            this.lastUpdate = new Date(0);
            try {
                this.lastUpdate = sdf.parse(jo.optString("lastUpdate"));
            } catch (ParseException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            this.holderName = jo.optString("holderName");
            int fc = jo.optInt("frontTextColor");
            // 0, which is the optInt default for a missing key, leaves the color null; opaque
            // colors are negative ints.
            this.frontTextColor = fc != 0 ? fc : null;
            int bc = jo.optInt("backTextColor");
            this.backTextColor = bc != 0 ? bc : null;

            // serialize() writes the operations as JSON text.
            this.operations = FidelityOperation.parse(new JSONArray(jo.optString("operations", "[]")));
            // "discount_to_charge" keeps the service's snake_case key both here and in
            // serialize(), so the pair still matches.
            this.discountToCharge = jo.optInt("discount_to_charge");
            this.shopCode = jo.optString("shopCode");
            this.minPriceForDiscount = jo.optInt("minPriceForDiscount");
        }
        catch (JSONException ex) {
            // The JSONException can come from the outer text or from the operations string;
            // AssertionError is an Error, so ordinary catch (Exception) blocks won't catch it.
            throw new AssertionError(String.format("Invalid serialized fidelity: \"%s\"", op));
        }
    }

    /**
     * putOpt skips null values, so null fields are left out and come back from deserialize() as 0
     * or empty strings rather than null. The two colors are the exception, since their 0 maps back
     * to null. A JSONException is only logged, and the partial object is still returned.
     */
    public String serialize() {
        JSONObject jo = new JSONObject();
        try {
            jo.putOpt("fidelityId", this.fidelityId);
            jo.putOpt("title", this.title);
            jo.putOpt("cardNumber", this.cardNumber);
            jo.putOpt("externalaccountid", this.externalaccountid);
            jo.putOpt("sedeId", this.sedeId);
            jo.putOpt("templateId", this.templateId);
            jo.putOpt("imageUrl", this.imageUrl);
            jo.putOpt("imageBackUrl", this.imageBackUrl);
            jo.putOpt("amount", this.amount);
            jo.putOpt("type", this.type);
            jo.putOpt("url", this.url);
            // lastUpdate is never null after either constructor: both start from Date(0), and
            // SimpleDateFormat.parse either returns a date or throws.
            jo.putOpt("lastUpdate", sdf.format(this.lastUpdate));
            jo.putOpt("holderName", this.holderName);
            jo.putOpt("frontTextColor", this.frontTextColor);
            jo.putOpt("backTextColor", this.backTextColor);
            // This is stored as a JSON string, not a nested array, which is why the string
            // constructor wraps the value in new JSONArray(...).
            jo.putOpt("operations", FidelityOperation.serialize(operations));
            jo.putOpt("discount_to_charge", this.discountToCharge);
            jo.putOpt("shopCode", this.shopCode);
            jo.putOpt("minPriceForDiscount", this.minPriceForDiscount);
        }
        catch (JSONException ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }

        return jo.toString();
    }

    public static Fidelity deserialize(String serialized)
    {
        return new Fidelity(serialized);
    }


    /**
     * Method for the parse of Fidelity description coming from service.
     * @param fidelityJson: fidelity data in json format, null is not valid.
     */
    private void parse(JSONObject fidelityJson)
    {
        // -1 marks a missing id; only non-negative ids are kept, otherwise fidelityId stays null.
        int fidelityId = fidelityJson.optInt("fidelity_id", -1);
        if (fidelityId >= 0) {
            this.fidelityId = fidelityId;
        }

        this.amount = fidelityJson.optInt("amount", 0);
        this.type = fidelityJson.optString("type", "");
        this.url = fidelityJson.optString("url_fidelity", "");

        // Epoch fallback. An unparseable "updated" value is ignored silently, and a missing one
        // uses the default text written here, which parses.
        this.lastUpdate = new Date(0);
        try {
            this.lastUpdate = sdf.parse(fidelityJson.optString("updated", "1970-01-01 00:00:00"));
        }
        catch(ParseException ex) { }

        JSONObject template = fidelityJson.optJSONObject("template");
        if (template != null) {
            // Only the first element of each image array is read, and an empty url leaves the
            // field null.
            JSONArray ia = template.optJSONArray("image_a");
            if (ia != null && ia.length() > 0) {
                JSONObject imageObject = ia.optJSONObject(0);
                String url = imageObject.optString("url", "");
                if (!url.isEmpty()) this.imageUrl = url;
            }

            JSONArray ib = template.optJSONArray("image_b");
            if (ib != null && ib.length() > 0) {
                JSONObject imageObject = ib.optJSONObject(0);
                String url = imageObject.optString("url", "");
                if (!url.isEmpty()) this.imageBackUrl = url;
            }

            // The payload may arrive as a nested object or as a string holding JSON; the string
            // form is parsed here.
            JSONObject payload = template.optJSONObject("payload");
            if (payload == null) {
                String p = template.optString("payload");
                if (p != null && !p.isEmpty()) {
                    try {
                        payload = new JSONObject(p);
                    } catch (JSONException e) {
                        // Looks for the first stack frame belonging to this class so the log line
                        // names the method and line; without such a frame, the full exception is
                        // logged.
                        StackTraceElement se = null;
                        for (StackTraceElement e0 : e.getStackTrace()) {
                            if (e0.getClassName().equals(this.getClass().getName())) {
                                se = e0;
                                break;
                            }
                        }
                        if (se == null) {
                            Log.e(getClass().getSimpleName(), e.getMessage(), e);
                        } else {
                            Log.e(getClass().getSimpleName(), String.format("%s [%d]: %s", se.getMethodName(), se.getLineNumber(), e.getMessage()));
                        }
                    }
                }
            }

            if (payload != null) {
                JSONObject cardTemplate = payload.optJSONObject("card_template");
                if (cardTemplate != null) {
                    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                    // IllegalArgumentException for text it cannot read.
                    String color = cardTemplate.optString("text_color_front");
                    if (color != null && !color.isEmpty()) {
                        this.frontTextColor = Color.parseColor(color);
                    }
                    color = cardTemplate.optString("text_color_back");
                    if (color != null && !color.isEmpty()) {
                        this.backTextColor = Color.parseColor(color);
                    }
                }
            }
        }

        // Unlike fidelityId, a missing sede_id keeps -1 instead of becoming null; template_id
        // below works the same way.
        this.sedeId = fidelityJson.optInt("sede_id", -1);
        JSONObject sede = fidelityJson.optJSONObject("sede");
        if (sede != null) {
            // The title falls back from "titolo" to "titolo_en" to "titolo_it"; without a "sede"
            // object, title and shopCode stay null.
            String title = sede.optString("titolo", "");
            if (title.isEmpty()) title = sede.optString("titolo_en", "");
            if (title.isEmpty()) title = sede.optString("titolo_it", "");
            this.title = title;

            this.shopCode = sede.optString("code", "");
        }

        this.templateId = fidelityJson.optInt("template_id", -1);
        this.cardNumber = fidelityJson.optString("card_number", "");
        this.externalaccountid = fidelityJson.optString("externalaccountid", "");

        // The fidelity manager can replace the card number using the whole service object; it
        // receives the parsed number, which is "" when absent, as the current value.
        IFidelityManager fm = OptimumApplication.getInstance().getFidelityManager();
        if (fm != null) {
            cardNumber = fm.readFidelityCode(fidelityJson, cardNumber);
        }

        JSONObject subscriber = fidelityJson.optJSONObject("subscriber");
        if (subscriber != null) {
            // holderName starts as "", so the result is the name, then one space only when both
            // parts are non-empty, then the surname. Name "A" and surname "B" give "A B"; name ""
            // and surname "B" give "B".
            this.holderName = this.holderName + subscriber.optString("name", "");
            String surname = subscriber.optString("surname", "");
            if (!surname.isEmpty() && !holderName.isEmpty()) this.holderName = this.holderName + " ";
            this.holderName = this.holderName + surname;
        }

        // A missing or non-array "operations" value yields an empty list.
        this.operations = FidelityOperation.parse(fidelityJson.optJSONArray("operations"));
        this.discountToCharge = fidelityJson.optInt("discount_to_charge", 0);
        this.minPriceForDiscount = fidelityJson.optInt("min_price_for_discount", 0);
    }

    /**
     * The thumbnail name is appended directly, with no separator added; the result is null when no
     * front image was found.
     */
    public String getImageUrl(String thumbFilename) {
        String imageUrl = null;
        if (this.imageUrl != null && !this.imageUrl.isEmpty()) {
            imageUrl = this.imageUrl + thumbFilename;
        }

        return imageUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public Integer getSedeId() {
        return sedeId;
    }

    public Integer getTemplateId() {
        return this.templateId;
    }

    public Integer getFidelityId() {
        return this.fidelityId;
    }

    public String getExternalAccountId() {
        return this.externalaccountid;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Reading is delegated to the fidelity manager with the stored amount as the starting value;
     * the result arrives through the callback rather than as a return value.
     */
    public void startReadAmout(Context context, IFidelityManager.ReadFidelityAmountCallback callback)
    {
        IFidelityManager fm = OptimumApplication.getInstance().getFidelityManager();
        fm.readFidelityAmount(context, this, this.amount, callback);
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public String getHolderName()
    {
        return this.holderName;
    }

    /**
     * Same rule as getImageUrl(), applied to the back image.
     */
    public String getImageBackUrl(String thumbNailFilename)
    {
        String retVal = null;
        if (this.imageBackUrl != null && !this.imageBackUrl.isEmpty()) {
            retVal = this.imageBackUrl + thumbNailFilename;
        }
        return retVal;
    }

    public Integer getFrontTextColor()
    {
        return this.frontTextColor;
    }

    public Integer getBackTextColor()
    {
        return this.backTextColor;
    }

    public ArrayList<FidelityOperation> getOperations()
    {
        return this.operations;
    }

    public String getType()
    {
        return this.type;
    }

    public int getDiscountToCharge()
    {
        return this.discountToCharge;
    }

    public String getShopCode()
    {
        return shopCode;
    }

    public int getMinPriceForDiscount()
    {
        return minPriceForDiscount;
    }
}
