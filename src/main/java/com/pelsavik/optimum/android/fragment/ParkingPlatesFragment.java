/*
 * Lists the logged-in subscriber's plates and lets the user add or delete them, passing each
 * change on through startUpdateCurrentSubscriber. With a request code from create, the screen
 * works as a picker: tapping a plate or adding one stores it in the application under that code,
 * sets RESULT_OK and finishes the activity, and the delete buttons are hidden. Without a code,
 * tapping a row does nothing and each row shows a delete button. After each change,
 * populateAdapter rebuilds the list from the subscriber rather than editing rows in place.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

public class ParkingPlatesFragment extends Fragment {


    private ListView list;
    private SectionedListAdapter<Subscriber.Targa> adapter;
    private View addButton;
    /**
     * Key under which a picked plate is pushed to the application; null means the screen only
     * manages plates.
     */
    private Integer intentRequestCode;

    public static ParkingPlatesFragment create(Integer intentRequestCode) {
        ParkingPlatesFragment instance = new ParkingPlatesFragment();
        instance.intentRequestCode = intentRequestCode;
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parking_plates_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ParkingPlatesFragment fragment = this;

        addButton = view.findViewById(R.id.parking_plates_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.addTarga();
            }
        });

        list = (ListView) view.findViewById(R.id.parking_plates_list);
        adapter = new SectionedListAdapter<Subscriber.Targa>(
                getActivity(),
                R.layout.list_item_plate,
                new String[]{"label", "targa"},
                new int[]{R.id.list_item_plate_label, R.id.list_item_plate_targa}
        );
        // A row whose delete_button value is null gets its delete button hidden; toMap decides
        // that value.
        adapter.hideOnNullValues(new String[]{"delete_button"}, new int[]{R.id.delete_button});
        adapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener<Subscriber.Targa>() {
            @Override
            public void onClick(ViewGroup parent, View view, TagHashMap<Subscriber.Targa> item, int position) {
                // A tapped row returns its plate only in picker mode.
                if (fragment.intentRequestCode != null) {
                    fragment.sendResult(item.getTag());
                }
            }
        });
        adapter.setOnInnerViewClickListener(new int[]{R.id.delete_button}, new SectionedListAdapter.OnInnerViewClickListener() {
            @Override
            public void onClick(View view, View itemView, TagHashMap item) {
                switch (view.getId()) {
                    case R.id.delete_button:
                        Subscriber.Targa targa = (Subscriber.Targa) item.getTag();
                        // The subscriber update is started only when the plate was actually
                        // removed, but the list is refreshed either way; if the update fails to
                        // start, the error is logged and the local removal stays.
                        boolean removed = Subscriber.getInstance().removeTarga(targa);
                        if (removed) {
                            try {
                                OptimumProxy.getInstance().startUpdateCurrentSubscriber(fragment.getActivity(), null);
                            } catch (Exception e) {
                                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                        fragment.populateAdapter();
                        break;
                }
            }
        });
        list.setAdapter(adapter);

        populateAdapter();
    }

    /**
     * Converts a plate into the row map the adapter binds: label and targa fill the two text
     * views, and the tag keeps the plate object for the click handlers.
     */
    private TagHashMap<Subscriber.Targa> toMap(Subscriber.Targa targa) {
        TagHashMap<Subscriber.Targa> map = new TagHashMap<Subscriber.Targa>();
        map.setTag(targa);
        map.put("label", targa.getLabel());
        map.put("targa", targa.getTarga());
        map.put("delete_button", "");
        // An empty string keeps the delete button visible and null hides it, so plates cannot be
        // deleted in picker mode.
        if (intentRequestCode != null) {
            map.put("delete_button", null);
        }
        return map;
    }

    private void populateAdapter() {
        // Does nothing while detached, because the refresh needs the activity.
        if (getActivity() != null) {
            adapter.clear();
            Subscriber s = Subscriber.getInstance();
            // A missing or logged-out subscriber leaves the list empty.
            if (s != null && s.isLogged()) {
                for (Subscriber.Targa t : s.getTarghe()) {
                    adapter.add(toMap(t));
                }
            }
            final ParkingPlatesFragment fragment = this;
            // The change notice is posted to the UI thread, because the adapter's views may only
            // be touched there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void addTarga() {
        View view = getView();
        if (view != null) {
            EditText targaEdit = (EditText) view.findViewById(R.id.parking_plates_targa_edit);
            // An empty plate field adds nothing. The label falls back to the plate text, so
            // entering only AB123 gives a row labelled AB123.
            if (targaEdit != null && !targaEdit.getText().toString().isEmpty()) {
                String targaStr = targaEdit.getText().toString();
                String labelStr = targaStr;

                EditText labelEdit = (EditText) view.findViewById(R.id.parking_plates_label_edit);
                if (labelEdit != null && !labelEdit.getText().toString().isEmpty()) {
                    labelStr = labelEdit.getText().toString();
                }

                Subscriber.Targa targa = new Subscriber.Targa(labelStr, targaStr);
                Subscriber.getInstance().addTarga(targa);
                try {
                    OptimumProxy.getInstance().startUpdateCurrentSubscriber(getActivity(), null);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), e.getMessage(), e);
                }
                populateAdapter();

                // The fields are cleared and focus returns to the plate field, so another plate
                // can be typed at once.
                targaEdit.setText("");
                labelEdit.setText("");
                targaEdit.requestFocus();

                if (intentRequestCode != null) {
                    sendResult(targa);
                }
            }
        }
    }

    /**
     * Stores the plate in the application under the request code, where the caller pops it, then
     * finishes the activity with RESULT_OK; the returned intent carries no data.
     */
    private void sendResult(Subscriber.Targa targa) {
        OptimumApplication.getInstance().pushActivityResult(intentRequestCode, targa);
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }
}
