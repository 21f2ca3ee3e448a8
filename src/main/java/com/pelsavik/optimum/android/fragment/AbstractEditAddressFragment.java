/*
 * Base fragment for an address form that edits a JSONObject supplied by a subclass. Subclasses
 * provide that object, parallel arrays of field keys and hints, and the keys under which a country
 * code and name are stored. onCreateView builds the country list once per fragment instance and
 * inflates the layout. onViewCreated then fills each text field from the JSON and attaches
 * listeners that write each edit and each country choice straight back into it.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelsavik.android.JSONUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.ecommerce.CountryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEditAddressFragment extends Fragment {

    /**
     * The adapter is built lazily in onCreateView and kept when the view is recreated, so the
     * locale scan runs once per fragment instance.
     */
    protected CountryAdapter countryAdapter;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (countryAdapter == null) {
            countryAdapter = new CountryAdapter(this.getActivity(), android.R.layout.simple_spinner_dropdown_item);

            final Locale locale = Locale.getDefault();
            // A blank entry gives the picker a choice meaning no country.
            countryAdapter.add(new CountryAdapter.CountryEntry("", "", ""));

            ArrayList<CountryAdapter.CountryEntry> clientCountries = OptimumApplication.getInstance().getClientCountries();
            // Maps each client country code to its zone. Only locale countries found here with a
            // non-empty zone are offered.
            HashMap<String, String> clientsCountryCodes = new HashMap<>();
            for(CountryAdapter.CountryEntry country : clientCountries) {
                clientsCountryCodes.put(country.getCode(), country.getZone());
            }

            for (Locale countryLocale : Locale.getAvailableLocales()) {
                String code = countryLocale.getCountry();
                // Skips locales with no country and those whose region is longer than two
                // characters, such as three-digit numeric regions.
                if (!code.isEmpty() && code.length() <= 2) {
                    final String zone = clientsCountryCodes.get(code);

                    if (zone != null && !zone.isEmpty()) {
                        countryAdapter.add(
                                code,
                                countryLocale.getDisplayCountry(locale),
                                zone
                        );
                    }
                }
            }

            countryAdapter.sortByName();
        }

        View rootView = inflater.inflate(R.layout.edit_address_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String[] keys = getKeys();
        final String[] hints = getHints(getResources());
        // j counts only the slots that turn out to be TextInputLayouts and indexes keys and hints.
        // Ids that are missing or of another type therefore do not use up a key.
        int j = 0;
        for (int i : new int[]{
                R.id.edit_address_layout_field1,
                R.id.edit_address_layout_field2,
                R.id.edit_address_layout_field3,
                R.id.edit_address_layout_field4,
                R.id.edit_address_layout_field5,
                R.id.edit_address_layout_field6,
                R.id.edit_address_layout_field7,
                R.id.edit_address_layout_field8,
                R.id.edit_address_layout_field9
        }) {
            if (view.findViewById(i) instanceof TextInputLayout) {
                TextInputLayout field = (TextInputLayout) view.findViewById(i);
                // A slot is used only while both arrays still have an entry. For example, with
                // five keys and five hints, the sixth to ninth TextInputLayouts are hidden.
                if (hints.length >= j + 1 && keys.length >= j + 1) {
                    field.setHint(hints[j]);
                    EditText editText = field.getEditText();
                    String jsonKey = keys[j];
                    // Existing values prefill the field. An absent key yields an empty string and
                    // leaves the field as inflated.
                    final String s = getJson().optString(jsonKey, "");
                    if (!s.isEmpty()) {
                        editText.setText(s);
                    }
                    final AbstractEditAddressFragment fragment = this;
                    editText.addTextChangedListener(new android.text.TextWatcher() {
                        @Override
                        public void beforeTextChanged(final CharSequence cs, final int start,
                                                      final int before, final int count) {
                        }

                        @Override
                        public void onTextChanged(final CharSequence cs, final int start, final int before, final int count) {
                            // Mirror the typed text into the JSON under this field's key
                            try {
                                // getJson() is called on every keystroke, so each edit goes to
                                // whatever object the subclass returns at that moment.
                                getJson().put(jsonKey.toString(), cs.toString());
                            } catch (JSONException e) {
                                final String tag = fragment.getClass().getSimpleName();
                                Log.e(tag, String.format("%s(%s.java:%d)", e.getMessage(), tag, e.getStackTrace()[0].getLineNumber()));
                            }
                        }

                        @Override
                        public void afterTextChanged(final Editable e) {
                        }
                    });
                } else {
                    field.setVisibility(View.GONE);
                }
                j++;
            }
        }

        Spinner countrySpinner = (Spinner)view.findViewById(R.id.edit_address_layout_country);
        countrySpinner.setOnItemSelectedListener(null);
        final String countryCodeKey = getCountryCodeKey();
        final String countryNameKey = getCountryNameKey();
        // A null or empty code key hides the whole country row and attaches no listener, so no
        // country value is ever written.
        if (countryCodeKey == null || countryCodeKey.isEmpty()) {
            view.findViewById(R.id.edit_address_layout_country_wrap).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.edit_address_layout_country_wrap).setVisibility(View.VISIBLE);

            countrySpinner.setAdapter(countryAdapter);

            String code = getJson().optString(countryCodeKey, "");
            // The stored code is matched against the adapter; when no position comes back, the
            // spinner stays on its default entry.
            Integer pos = countryAdapter.getPositionByCode(code);
            if (pos != null) {
                countrySpinner.setSelection(pos);
            }

            final AbstractEditAddressFragment fragment = this;
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null item at the chosen position writes an empty code and name.
                    CountryAdapter.CountryEntry country = fragment.countryAdapter.getItem(position);
                    String code = "", name = "";
                    if (country != null) {
                        code = country.getCode();
                        name = country.getName();
                    }
                    JSONUtils.safeJsonPut(
                            getJson(),
                            countryCodeKey,
                            code
                    );
                    // The name key is optional; when it is null or empty, only the code is
                    // written.
                    if (countryNameKey != null && !countryNameKey.isEmpty()) {
                        JSONUtils.safeJsonPut(
                                getJson(),
                                countryNameKey,
                                name
                        );
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Clearing the selection blanks both stored values.
                    JSONUtils.safeJsonPut(
                            getJson(),
                            countryCodeKey,
                            ""
                    );
                    if (countryNameKey != null && !countryNameKey.isEmpty()) {
                        JSONUtils.safeJsonPut(
                                getJson(),
                                countryNameKey,
                                ""
                        );
                    }
                }
            });
        }
    }

    /**
     * Read to prefill fields and written on every edit; it is called repeatedly rather than
     * cached.
     */
    protected abstract JSONObject getJson();

    /**
     * Keys pair index by index with getHints and with the layout's TextInputLayouts, in field1 to
     * field9 order.
     */
    protected abstract String[] getKeys();

    /**
     * A null or empty value hides the country picker.
     */
    protected abstract String getCountryCodeKey();

    protected abstract String getCountryNameKey();

    protected abstract String[] getHints(Resources resources);
}
