/*
 * Builds an explicit intent that opens EditAdressesActivity with an optional title, address type
 * and request code, plus a JSON object that is always stored as text.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.EditAdressesActivity;
import com.pelsavik.optimum.android.fragment.EditAddressesFragment;

import org.json.JSONObject;

public class EditAdressesIntent extends Intent {

    static public final String ACTION_NAME = EditAdressesIntent.class.getName();
    static public final String EXTRA_ADDRESS_TYPE = ACTION_NAME + ".EXTRA_ADDRESS_TYPE";
    static public final String EXTRA_REQUEST_CODE = ACTION_NAME + ".EXTRA_REQUEST_CODE";
    static public final String EXTRA_SPEDIZIONE_JSON = ACTION_NAME + ".EXTRA_PREPOPULATE_INVOICE";

    public EditAdressesIntent(Context context, String title, EditAddressesFragment.AddressType addressType, int requestCode, JSONObject spedizioneJson) {

        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {

            this.putExtra(EXTRA_TITLE, title);

        }

        // The enum travels as its name() string, for example a constant named X becomes "X", so
        // the receiver must map the text back to the constant.
        if (addressType != null) {

            this.putExtra(EXTRA_ADDRESS_TYPE, addressType.name());

        }

        // Only positive codes are stored; 0 or a negative value leaves the extra absent, so the
        // receiver has to supply its own default.
        if (requestCode > 0) {

            this.putExtra(EXTRA_REQUEST_CODE, requestCode);

        }

        // Unlike the other extras this one has no null check, so spedizioneJson must be non-null.
        this.putExtra(EXTRA_SPEDIZIONE_JSON, spedizioneJson.toString());

        this.setClass(context, EditAdressesActivity.class);

    }

}
