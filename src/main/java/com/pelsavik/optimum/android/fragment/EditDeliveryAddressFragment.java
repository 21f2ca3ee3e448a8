/*
 * Shipping-address editor. It gives the base address fragment the shipping JSON keys, the matching
 * hint strings in the same order and the country keys. It also supplies the data to edit, read
 * from the current subscriber's shipping info.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.res.Resources;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import org.json.JSONObject;

public class EditDeliveryAddressFragment extends AbstractEditAddressFragment {
    private JSONObject deliveryJson;
    
    public static EditDeliveryAddressFragment create() {
        EditDeliveryAddressFragment f = new EditDeliveryAddressFragment();
        return f;
    }
    
    @Override
    protected String[] getKeys() {
        // Position i in this array pairs with position i in getHints, so both arrays must change
        // together.
        return new String[] { "spedizione_nome_cognome", "spedizione_indirizzo_1", "spedizione_indirizzo_2", "spedizione_citta", "spedizione_cap", "spedizione_provincia" };
    }

    @Override
    protected String[] getHints(Resources r) {
        return new String[] { r.getString(R.string.shipping_address_name), r.getString(R.string.shipping_address_address1), r.getString(R.string.shipping_address_address2), r.getString(R.string.shipping_address_city), r.getString(R.string.shipping_address_zip), r.getString(R.string.shipping_address_state) };
    }

    @Override
    protected JSONObject getJson() {
        // Loaded once and cached. With no subscriber, an empty object is edited instead.
        if (deliveryJson == null) {
            deliveryJson = new JSONObject();
            Subscriber subscriber = OptimumApplication.getInstance().getSubscriber();
            if (subscriber != null) {
                deliveryJson = subscriber.getInfoSpedizione();
            }
        }
        return deliveryJson;
    }

    @Override
    protected String getCountryCodeKey() {
        return "spedizione_countrycode";
    }

    @Override
    protected String getCountryNameKey() {
        return "spedizione_paese";
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
}
