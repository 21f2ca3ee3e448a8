/*
 * Builds a filter form from a list of Feature objects, with a spinner for each ENUM feature and a
 * text field for every other type. Each change is stored in a map from feature name to value, and
 * the whole map is handed to every registered Listener. applyFeatures rebuilds the form whenever
 * features are set or the view is created, but only once both the root layout and the features
 * exist. It also drops stored values for features no longer listed and restores the current values
 * into the new widgets. resetFilters moves each spinner back to its empty item.
 */
package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavik.android.SpinnerItemValue;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcommerceFilterFragment extends Fragment {
  private ViewGroup rootView;
  private List<Feature> features;
  /**
   * Current filter values keyed by feature name; this same map instance is passed to listeners.
   */
  private HashMap<String, String> filterValues = new HashMap<>();

  private ArrayList<Listener> listeners = new ArrayList<>();
  /**
   * For each spinner, the adapter item that means "no filter". resetFilters uses it, and each
   * applyFeatures pass rebuilds it.
   */
  private HashMap<Spinner, SpinnerItemValue> emptySpinnerValuesMap = new HashMap<>();

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new view starts with no filter values, so values from an earlier view are dropped.
    this.filterValues = new HashMap<>();
    View view = inflater.inflate(R.layout.ecommerce_filter_fragment, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.rootView = (ViewGroup) view.findViewById(R.id.ecommerce_filter_root_layout);

    // Covers setFeatures having been called before the view existed.
    applyFeatures();
  }

  public void addListener(Listener listener) {
    if (!this.listeners.contains(listener)) this.listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    if (this.listeners.contains(listener)) this.listeners.remove(listener);
  }

  /**
   * Before the view exists applyFeatures does nothing; onViewCreated applies the features later.
   */
  public void setFeatures(List<Feature> features) {
    this.features = features;
    applyFeatures();
  }

  private void applyFeatures() {
    if (this.getActivity() != null) {
      if (this.rootView != null && this.features != null) {
        this.rootView.removeAllViews();

        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();

        ArrayList<String> featureNames = new ArrayList<>();

        // Iterate over a copy, since stale filter values are removed inside the loop
        for (String filterValueName : new ArrayList<>(this.filterValues.keySet())) {
          boolean filterFound = false;
          // Names are compared ignoring case. A stored value is removed only when no feature
          // matches it.
          for (Feature feature : this.features) {
            if (feature.getName().equalsIgnoreCase(filterValueName))
              filterFound = true;
          }
          if (!filterFound) {
            this.removeFilterValue(filterValueName);
          }
        }

        // A fresh map drops the spinners from the previous pass.
        this.emptySpinnerValuesMap = new HashMap<>();

        for (final Feature feature : this.features) {
          String featureName = feature.getName();
          featureNames.add(featureName);

          // Null when this feature has no stored value.
          String currValue = this.filterValues.get(featureName);

          View view = null;

          switch (feature.getType()) {
            case ENUM:
              view = layoutInflater.inflate(R.layout.ecommerce_feature_filter_enum, null);
              final Spinner spinnerView = (Spinner)view.findViewById(R.id.ecommerce_feature_filter_spinner);

              HashMap<String, String> values = feature.getValues();

              final ArrayAdapter<SpinnerItemValue> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);

              SpinnerItemValue currValueSpinnerItemValue = null;

              // If the values have no "" key, a leading item built from "" and null is added and
              // counts as the empty choice, selected when nothing is stored. For example,
              // {"r":"Red"} gives the items ["", Red].
              if (!values.containsKey("")) {
                SpinnerItemValue emptySpinnerItemValue = new SpinnerItemValue("",null);
                if (currValue == null)
                  currValueSpinnerItemValue = emptySpinnerItemValue;
                adapter.add(emptySpinnerItemValue);
                emptySpinnerValuesMap.put(spinnerView, emptySpinnerItemValue);
              }

              // Values come from a HashMap, so the order of the items after the empty one is not
              // defined.
              for (Map.Entry<String,String> value : values.entrySet()) {
                String entryKey = value.getKey();
                SpinnerItemValue v = new SpinnerItemValue(value.getValue(), entryKey);

                // An entry with "" as value and a null key is also recorded as the spinner's empty
                // choice.
                if (value.getValue() != null && value.getValue().equals("") && entryKey == null) {
                  emptySpinnerValuesMap.put(spinnerView, v);
                }

                // The stored value is matched against the entry key, not the displayed value.
                if (entryKey != null && entryKey.equals(currValue)) {
                  currValueSpinnerItemValue = v;
                }

                adapter.add(v);
              }

              spinnerView.setAdapter(adapter);

              // Without a match the spinner keeps its first item.
              if (currValueSpinnerItemValue != null)
                spinnerView.setSelection(adapter.getPosition(currValueSpinnerItemValue));

              final EcommerceFilterFragment fragment = this;
              spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                  SpinnerItemValue item = adapter.getItem(position);
                  // A null item value clears the filter. The spinner also reports its initial
                  // selection here, but set and remove notify only on a real change, so restoring
                  // the stored value fires nothing.
                  if (item.getValue() == null) {
                    fragment.removeFilterValue(featureName);
                  } else {
                    String value = (String)item.getValue();
                    fragment.setFilterValue(featureName, value);
                  }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
              });
              break;

            default:
              view = layoutInflater.inflate(R.layout.ecommerce_feature_filter_text, null);
              EditText editTextView = (EditText)view.findViewById(R.id.ecommerce_feature_filter_text);
              if (currValue != null) editTextView.setText(currValue);
              final EcommerceFilterFragment fragment1 = this;
              editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                  // Only Enter commits the text, and empty text clears the filter. Returning false
                  // lets the EditText still handle the key.
                  if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    EditText editTextView = (EditText)view;
                    String value = editTextView.getText().toString();
                    if (value.isEmpty())
                      fragment1.removeFilterValue(featureName);
                    else
                      fragment1.setFilterValue(featureName, value);
                  }
                  return false;
                }
              });
              break;
          }

          // The title goes into the label only when the inflated layout has one.
          if (view != null) {
            View labelView = view.findViewById(R.id.ecommerce_feature_filter_label);
            if (labelView != null) ((TextView)labelView).setText(feature.getTitle());

            this.rootView.addView(view);
          }
        }
      }
    }
  }

  private void removeFilterValue(String featureName) {
    // Listeners are told only when a value was actually removed.
    if (this.filterValues.containsKey(featureName)) {
      this.filterValues.remove(featureName);
      for (Listener l : this.listeners) l.onFilterValuesChange(this.filterValues);
    }
  }

  private void setFilterValue(String featureName, String value) {
    // Listeners are told only when the feature is new or its value differs.
    if (!this.filterValues.containsKey(featureName) || !this.filterValues.get(featureName).equals(value)) {
      this.filterValues.put(featureName, value);
      for (Listener l : this.listeners) l.onFilterValuesChange(this.filterValues);
    }
  }

  /**
   * Only spinners are touched; text fields keep their text. Selecting the empty item makes
   * onItemSelected remove that feature's value.
   */
  public void resetFilters() {
    for (HashMap.Entry<Spinner, SpinnerItemValue> entry : this.emptySpinnerValuesMap.entrySet()) {
      Spinner s = entry.getKey();
      SpinnerItemValue v = entry.getValue();
      if (s != null && v != null && s.getAdapter() != null) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
          // Compared by identity, since the map holds the same instance that was added to the
          // adapter.
          if (s.getAdapter().getItem(i) == v)
            s.setSelection(i);
        }
      }

    }
  }

  /**
   * Receives the live value map after each change.
   */
  public interface Listener {
    void onFilterValuesChange(HashMap<String, String> values);
  }
}
