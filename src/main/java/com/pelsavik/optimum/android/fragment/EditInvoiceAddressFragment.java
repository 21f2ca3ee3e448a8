/*
 * Billing-address editor, built on the base address fragment with billing keys, hints and country
 * keys. When created with non-empty shipping data, it fills each billing field that is still blank
 * from the matching shipping field. The phone number is taken from the subscriber's registration
 * data instead. Fields that already have a value keep it.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.res.Resources;

import com.pelsavik.android.JSONUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import org.json.JSONObject;

public class EditInvoiceAddressFragment extends AbstractEditAddressFragment {
    private JSONObject invoiceJson;
    private JSONObject spedizioneJson;

    /**
     * No shipping data is set here, so getJson does no prefilling.
     */
    public static EditInvoiceAddressFragment create() {
        EditInvoiceAddressFragment f = new EditInvoiceAddressFragment();
        return f;
    }

    /**
     * Shipping data passed in here is used as the source for prefilling empty billing fields.
     */
    public static EditInvoiceAddressFragment create(JSONObject wSpedizioneJson) {
        EditInvoiceAddressFragment f = new EditInvoiceAddressFragment();
        f.spedizioneJson = wSpedizioneJson;
        return f;
    }

    @Override
    protected String[] getKeys() {
        // Position i in this array pairs with position i in getHints, so both arrays must change
        // together.
        return new String[] { "fatturazione_ragionesociale", "fatturazione_partita_iva", "fatturazione_telefono", "fatturazione_indirizzo_1", "fatturazione_indirizzo_2", "fatturazione_citta", "fatturazione_cap", "fatturazione_provincia" };
    }

    @Override
    protected String[] getHints(Resources r) {
        return new String[] { r.getString(R.string.invoice_address_company), r.getString(R.string.invoice_address_vat), r.getString(R.string.invoice_address_phone), r.getString(R.string.invoice_address_address1), r.getString(R.string.invoice_address_address2), r.getString(R.string.invoice_address_city), r.getString(R.string.invoice_address_zip), r.getString(R.string.invoice_address_state) };
    }

    @Override
    protected JSONObject getJson() {
        // Built once and cached, so prefilling happens only on the first call. Without a
        // subscriber the result is an empty object with nothing filled in.
        if (invoiceJson == null) {
            invoiceJson = new JSONObject();
            Subscriber subscriber = OptimumApplication.getInstance().getSubscriber();
            if (subscriber != null) {
                invoiceJson = subscriber.getInfoFatturazione();

                // Prefilling runs only when shipping data was given and is not empty.
                if (spedizioneJson != null && spedizioneJson.length() > 0) {
                    // precompila l'indirizzo di fatturazione come quello di spedizione
                    if (invoiceJson.optString("fatturazione_telefono").isEmpty() && subscriber.getInfo() != null && ! subscriber.getInfo().optString("registrazione_telefono").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_telefono", subscriber.getInfo().optString("registrazione_telefono"));
                    // optString returns "" for a missing key, so absent and blank fields both
                    // count as empty. The company name is filled from the shipping full name.
                    if (invoiceJson.optString("fatturazione_ragionesociale").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_ragionesociale", spedizioneJson.optString("spedizione_nome_cognome"));
                    if (invoiceJson.optString("fatturazione_indirizzo_1").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_indirizzo_1", spedizioneJson.optString("spedizione_indirizzo_1"));
                    if (invoiceJson.optString("fatturazione_indirizzo_2").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_indirizzo_2", spedizioneJson.optString("spedizione_indirizzo_2"));
                    if (invoiceJson.optString("fatturazione_citta").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_citta", spedizioneJson.optString("spedizione_citta"));
                    if (invoiceJson.optString("fatturazione_cap").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_cap", spedizioneJson.optString("spedizione_cap"));
                    if (invoiceJson.optString("fatturazione_provincia").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_provincia", spedizioneJson.optString("spedizione_provincia"));
                    // The country name and country code are copied as well, so both country fields
                    // end up taken from the shipping address.
                    if (invoiceJson.optString("fatturazione_paese").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_paese", spedizioneJson.optString("spedizione_paese"));
                    if (invoiceJson.optString("fatturazione_countrycode").isEmpty())
                        JSONUtils.safeJsonPut(invoiceJson, "fatturazione_countrycode", spedizioneJson.optString("spedizione_countrycode"));
                }
            }
        }
        return invoiceJson;
    }

    @Override
    protected String getCountryCodeKey() {
        return "fatturazione_countrycode";
    }

    @Override
    protected String getCountryNameKey() {
        return "fatturazione_paese";
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
