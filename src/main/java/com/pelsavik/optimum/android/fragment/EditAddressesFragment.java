package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.optimum.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the address form of one type: EditDeliveryAddressFragment for SHIPPING,
 * EditInvoiceAddressFragment (pre-filled from the shipping data) for INVOICE. The forms write
 * straight into the current subscriber; the hosting activity saves it.
 */
public class EditAddressesFragment extends Fragment {

    public enum AddressType {
        SHIPPING, INVOICE
    }

    private static final String ARG_ADDRESS_TYPE = EditAddressesFragment.class.getName() + ".ADDRESS_TYPE";
    private static final String ARG_SPEDIZIONE_JSON = EditAddressesFragment.class.getName() + ".SPEDIZIONE_JSON";
    private static final String FORM_TAG = "edit_addresses_form";

    /**
     * @param addressTypeName an AddressType name; null or unknown means SHIPPING.
     * @param spedizione      shipping data used to pre-fill the invoice form; may be null or empty.
     */
    public static EditAddressesFragment create(String addressTypeName, JSONObject spedizione) {
        EditAddressesFragment fragment = new EditAddressesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS_TYPE, addressTypeName);
        args.putString(ARG_SPEDIZIONE_JSON, spedizione == null ? "{}" : spedizione.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_addresses_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A recreated fragment gets its form back from the child fragment manager.
        if (getChildFragmentManager().findFragmentByTag(FORM_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.edit_addresses_fragment_container, createForm(), FORM_TAG)
                    .commit();
        }
    }

    private Fragment createForm() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AddressType type = AddressType.SHIPPING;
        String typeName = args.getString(ARG_ADDRESS_TYPE);
        if (typeName != null) {
            try {
                type = AddressType.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getSimpleName(), "Unknown address type " + typeName);
            }
        }

        if (type == AddressType.INVOICE) {
            JSONObject spedizione = new JSONObject();
            try {
                spedizione = new JSONObject(args.getString(ARG_SPEDIZIONE_JSON, "{}"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            return EditInvoiceAddressFragment.create(spedizione);
        }
        return EditDeliveryAddressFragment.create();
    }
}
