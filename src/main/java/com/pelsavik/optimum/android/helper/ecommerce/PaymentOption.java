/*
 * Describes one payment option, built from JSON by create and written back by getJson with the
 * same keys. create returns null for a null object; otherwise the protected constructor sets
 * defaults (UNKNOWN method, zero price, random UUID name) and parseJson overwrites them. getTitle
 * builds display text from the description or a per-method string resource, adding a price
 * formatted by the application's ecommerce manager when the price is positive.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.res.Resources;
import android.util.Log;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOption {

    public enum Method {
        /**
         * Its value is null, so parse never matches it; it is only the fallback.
         */
        UNKNOWN(null),
        FIDELITY("fidelity"),
        BRAINTREE("braintree"),
        DIRECTORDER("directorder");

        private String value;

        Method(String theValue) {
            value = theValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on non-null values; null, empty or unknown strings such as
         * "Braintree" give UNKNOWN.
         */
        public static Method parse(String aValue) {
            for (Method aMethod : values()) {
                if (aMethod.getValue() != null && aMethod.getValue().equals(aValue)) {
                    return aMethod;
                }
            }
            return UNKNOWN;
        }
    }

    private String name;
    private Method method;
    private String description;
    private Float price;
    private String extraText;
    /**
     * Starts empty so getJson always has an object to write when the JSON had none.
     */
    private JSONObject parameters = new JSONObject();


    /* CONSTRUCTORS */

    public static PaymentOption create(JSONObject json) {

        if (json == null) return null;

        PaymentOption instance = new PaymentOption();
        instance.parseJson(json);
        return instance;
    }

    protected PaymentOption() {
        method = Method.UNKNOWN;
        price = Float.valueOf(0);
        name = UUID.randomUUID().toString();
    }

    /* PARSING */

    private void parseJson(JSONObject json) {
        setMethod(json.optString("method", ""));
        setName(json.optString("name", ""));
        setDescription(json.optString("description", ""));
        setExtraText(json.optString("extratext", ""));
        // optInt truncates a fractional JSON price, so 2.5 is stored as 2.0f.
        setPrice(json.optInt("price", 0));
        // Only an object under "parameters" replaces the default; a missing or non-object value
        // keeps the empty one.
        JSONObject parameters = json.optJSONObject("parameters");
        if (parameters != null) {
            this.parameters = parameters;
        }
    }

    /* SETTERS */

    protected void setMethod(String value) {
        method = Method.parse(value);
    }

    public Method getMethod() { return method; }

    public void setDescription(String value) {
        description = value;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(float value) {
        price = Float.valueOf(value);
    }

    /* UTILS */

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("method", getMethod().getValue());
            json.put("description", description);
            json.put("extratext", extraText);
            json.put("price", getPrice());
            json.put("parameters", parameters);
        } catch (JSONException e) {
            final String TAG = getClass().getSimpleName();
            // Logs the message with the class name and first stack frame's line, then returns null
            // rather than a partial object, so callers must handle null.
            Log.e(TAG, String.format("%s(%s.java:%d)", e.getMessage(), TAG, e.getStackTrace()[0].getLineNumber()));
            json = null;
        }
        return json;
    }

    public String getTitle(Resources resources) {
        String theTitle = "";

        // After parseJson description is at least "", so a non-empty description fully replaces
        // the method name.
        if (!description.isEmpty()) {
            theTitle += description;
        }
        else {
            switch (getMethod()) {
                case FIDELITY: {
                    theTitle += resources.getString(R.string.payment_fidelity);
                    break;
                }
                case BRAINTREE: {
                    theTitle += resources.getString(R.string.payment_braintree);
                    break;
                }
                case DIRECTORDER: {
                    theTitle += resources.getString(R.string.payment_directorder);
                    break;
                }
                default: {
                    // A method with no string resource, in practice UNKNOWN, shows the literal
                    // "UNKNOWN".
                    theTitle += "UNKNOWN";
                }
            }
        }

        Float aPrice = getPrice();
        // A zero price adds nothing; e.g. price 3 gives "<title> (<formatted 3>)".
        if (aPrice > 0) {
            EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
            theTitle += " (" + ecommerceManager.formatDeliveryOption(aPrice) + ")";
        }
        return theTitle;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        if (extraText == null) {
            this.extraText = "";
        } else {
            this.extraText = extraText;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null or empty names get a fresh UUID, so the name is never empty.
        if (name == null || name.isEmpty()) {
            this.name = UUID.randomUUID().toString();
        } else {
            this.name = name;
        }
    }
}
