/*
 * Builds a filter panel from the tag groups the host activity supplies, with one upper-cased
 * heading per group and one checkbox row per value. Values the activity already lists as chosen
 * start checked. allAvailableTags mirrors every checkbox's state. Each toggle updates that mirror,
 * then submitFilter rebuilds the list of checked values per group and hands it back through the
 * activity, which must implement both IMosaicActivity and OnFilterSelected.
 */
package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.IMosaicActivity;
import com.pelsavik.optimum.android.activity.MosaicActivity;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MosaicFilterFragment extends Fragment {

    private String url;
    private ArrayList<Post> posts;

    private OnFilterSelected filterCallback;

    /**
     * Tag groups as returned by the activity; reassigned on every onCreateView, so it always
     * matches the checkboxes currently built.
     */
    private ArrayList<MosaicActivity.SortedTags> allTags = new ArrayList<>();
    /**
     * One ChosenTag per displayed group, in display order, each holding a TagItem for every value
     * of that group; this, not the views, is what submitFilter reads.
     */
    private ArrayList<ChosenTag> allAvailableTags = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mosaic_filter_fragment, container, false);

        final LinearLayout rootLayout = (LinearLayout) v.findViewById(R.id.mosaic_filter_root_layout);
        ArrayList<ChosenTag> chosenTags = ((IMosaicActivity) getActivity()).getChosenTags();

        allTags = ((IMosaicActivity) getActivity()).getAllTags();
        // The field outlives the view, so without clearing, a recreated view would append a second
        // copy of every group and submitFilter would see duplicates.
        allAvailableTags.clear();
        for (int i = 0; i < allTags.size(); i++) {
            ArrayList<TagItem> allAvailableTagValues = new ArrayList<>();

            TextView tagLabelTextView = new TextView(getActivity());

            //Translate label if needed
            int resId = getResources().getIdentifier(allTags.get(i).getLabel().toLowerCase(), "string", getActivity().getPackageName());
            // getIdentifier returns 0 when no string resource has that name; a label "Color" is
            // looked up as the string named "color" and falls back to the raw label when absent.
            boolean resFound = resId != 0;
            String tagLabelText = resFound ? getResources().getString(resId) : allTags.get(i).getLabel();

            //Apply label
            tagLabelTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault);
            tagLabelTextView.setText(tagLabelText.toUpperCase());
            tagLabelTextView.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
            tagLabelTextView.setPadding(0, 20, 0, 20);
            rootLayout.addView(tagLabelTextView);

            for (int j = 0; j < allTags.get(i).getValues().size(); j++) {

                // Records whether the value starts checked, so the mirror TagItem added below
                // begins in the same state as the checkbox.
                Boolean alreadyFiltered = false;

                final CheckBox tagValueCheckBox = new CheckBox(getActivity());
                tagValueCheckBox.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault);
                tagValueCheckBox.setText(allTags.get(i).getValues().get(j));
                tagValueCheckBox.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
                tagValueCheckBox.setPadding(0, 10, 0, 0);

                for (int m = 0; m < chosenTags.size(); m++) {
                    // Compares the raw, untranslated label with the chosen label, ignoring case,
                    // so a translated heading still pre-checks its values.
                    if (allTags.get(i).getLabel().equalsIgnoreCase(chosenTags.get(m).getLabel())) {
                        for (int n = 0; n < chosenTags.get(m).getValues().size(); n++) {
                            // Value comparison is exact and case-sensitive; getText still holds
                            // the value here because createFilterButton, which blanks it, runs
                            // later.
                            if (tagValueCheckBox.getText().equals(chosenTags.get(m).getValues().get(n).getValue())) {

                                alreadyFiltered = true;
                                // The listener is attached only below, so pre-checking here does
                                // not trigger submitFilter while the panel is being built.
                                tagValueCheckBox.setChecked(true);
                            }
                        }
                    }
                }

                String[] labelAndValueCombination = {allTags.get(i).getLabel(), allTags.get(i).getValues().get(j)};
                // The label and value are stored on the view because createFilterButton clears the
                // checkbox text, leaving the tag as the only way the listener can identify the
                // row.
                tagValueCheckBox.setTag(labelAndValueCombination);
                tagValueCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String[] label = (String[]) buttonView.getTag();
                        // Finds the mirror entry by exact label and value and copies the new
                        // state; every matching TagItem is updated, so duplicate values in one
                        // group toggle together.
                        for (int k = 0; k < allAvailableTags.size(); k++) {
                            if (allAvailableTags.get(k).getLabel().equals(label[0])) {
                                for (int l = 0; l < allAvailableTags.get(k).getValues().size(); l++) {
                                    if (allAvailableTags.get(k).getValues().get(l).getValue().equals(label[1])) {
                                        allAvailableTags.get(k).getValues().get(l).setChecked(isChecked);
                                    }
                                }
                            }
                        }
                        // Every single toggle pushes the complete current selection, not just the
                        // change.
                        submitFilter();
                    }
                });

                // The checkbox is moved into a row layout and added to rootLayout there, so it
                // must not also be added to rootLayout directly.
                createFilterButton(tagValueCheckBox, inflater, rootLayout);

                allAvailableTagValues.add(new TagItem(allTags.get(i).getValues().get(j), alreadyFiltered));
            }

            allAvailableTags.add(new ChosenTag(allTags.get(i).getLabel(), allAvailableTagValues));
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private child fragment manager field by reflection once
        // detached; if the field is missing or cannot be set, the failure is rethrown unchecked.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inflates a row, copies the checkbox text into the row's TextView, blanks the checkbox, pins
     * it right and vertically centred, and makes the whole row toggle it.
     */
    void createFilterButton(final CheckBox checkBox, LayoutInflater inflater, LinearLayout rootLayout) {
        final RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(R.layout.single_filter_item, rootLayout, false);
        // Adds a 20 px bottom gap under each row.
        setMargins(buttonLayout, 0, 0, 0, 20);

        TextView buttonTextView = (TextView) buttonLayout.findViewById(R.id.single_filter_item_textview);
        String checkBoxLabel = checkBox.getText().toString();
        buttonTextView.setText(checkBoxLabel);

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clp.addRule(RelativeLayout.CENTER_VERTICAL);
        checkBox.setLayoutParams(clp);
        checkBox.setText("");
        checkBox.setPadding(0, 0, 20, 0);
        buttonLayout.addView(checkBox);

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and so fires its change listener, making a tap
                // anywhere on the row behave like a tap on the box.
                checkBox.performClick();
            }
        });

        rootLayout.addView(buttonLayout);
    }

    private void setMargins(View v, int l, int t, int r, int b) {
        // Inflating with rootLayout as parent but without attaching gives the row LinearLayout
        // params, which extend MarginLayoutParams, so the margins apply; other param types are
        // silently left unchanged.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Builds fresh ChosenTag and TagItem objects, so the activity's copy is not affected by later
     * toggles.
     */
    private void submitFilter() {
        ArrayList<ChosenTag> chosenTags = new ArrayList<>();
        for (int i = 0; i < allAvailableTags.size(); i++) {
            ArrayList<TagItem> checkedTagValues = new ArrayList<>();
            for (int j = 0; j < allAvailableTags.get(i).getValues().size(); j++) {
                if (allAvailableTags.get(i).getValues().get(j).isChecked()) {
                    checkedTagValues.add(new TagItem(allAvailableTags.get(i).getValues().get(j).getValue(), true));
                }
            }
            // Groups with nothing checked are left out, so unchecking everything sends an empty
            // list.
            if (checkedTagValues.size() > 0)
                chosenTags.add(new ChosenTag(allAvailableTags.get(i).getLabel(), checkedTagValues));
        }

        // Throws ClassCastException if the host activity does not implement OnFilterSelected.
        filterCallback = (OnFilterSelected) getActivity();
        filterCallback.onFilterSelected(chosenTags);
    }

    public interface OnFilterSelected {
        void onFilterSelected(ArrayList<ChosenTag> newTags);
    }

    /**
     * A non-static inner class, so each instance holds a reference to the fragment that created
     * it.
     */
    public class ChosenTag {
        private String label;
        private ArrayList<TagItem> values = new ArrayList<>();

        public ChosenTag(String label, ArrayList<TagItem> values) {
            this.label = label;
            this.values = values;
        }

        public String getLabel() {
            return this.label;
        }

        public ArrayList<TagItem> getValues() {
            return this.values;
        }
    }

    /**
     * The constructor's first argument is stored as the value, not as a label.
     */
    public class TagItem {
        private String value;
        private boolean checked;

        public TagItem(String label, boolean checked) {
            this.value = label;
            this.checked = checked;
        }

        public String getValue() {
            return this.value;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
