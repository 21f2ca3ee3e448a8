/*
 * Groups a list of fidelity records by sede and shows each sede with its name, id, address and a
 * counter that is incremented for each further record of that sede. The records arrive through
 * create or setFidelityList; onViewCreated resets the groups and builds them with
 * startLoadFidelity. Tapping a sede replaces this fragment with a FidelitySubscriberListFragment
 * for that sede's id and title, added to the back stack. When there is exactly one sede, it is
 * opened automatically, but only the first time the list is built.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.Sede;
import com.pelsavik.optimum.android.helper.gson.Fidelity;

import java.util.ArrayList;

/**
 * Fragment used to display a list of sedi
 */

public class FidelitySediListFragment extends Fragment {

    ArrayList<Fidelity> fidelityList = null;
    FidelitySediListFragment me = this;
    /**
     * Limits the automatic opening of a lone sede to the first build, so when this fragment's view
     * is rebuilt on returning from the back stack the user is not sent forward again.
     */
    boolean firstRun = true;

    public static FidelitySediListFragment create(ArrayList<Fidelity> fidelityList){
        FidelitySediListFragment fragment = new FidelitySediListFragment();
        fragment.setFidelityList(fidelityList);
        return fragment;
    }

    public void setFidelityList(ArrayList<Fidelity> fidelityList){
        this.fidelityList = fidelityList;
    }

    /**
     * Sedi in the order their first record appears.
     */
    ArrayList<Sede> arraySedi;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fidelity_sedi_list, container, false);
        return mainView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset on every view creation so a rebuilt view does not add to counters left from the
        // previous build.
        arraySedi = new ArrayList<>();
        startLoadFidelity();
    }

    private void startLoadFidelity(){ //called when the fragment view is created - groups the fidelities by sede and shows the sedi list
        View view = getView();
        // Without a view or a list nothing is built and the loader stays visible.
        if (view == null || fidelityList == null) {
            return;
        }
        ListView listview = (ListView) view.findViewById(R.id.fidelity_sedi_list_listview);
        int fidelitySize = fidelityList.size();

        if (fidelitySize > 0) {
            for (int i = 0; i < fidelitySize; i++) {
                Fidelity currentFidelity = fidelityList.get(i);
                String sede_title = "";
                String sede_address = "";
                // Records without a sede are grouped under id 0 with an empty title and address;
                // an empty title falls back to getTitoloIt.
                int sede_id = 0;
                if (currentFidelity.getSede() != null) {
                    sede_title = currentFidelity.getSede().getTitolo();
                    if (sede_title.equals("")) {
                        sede_title = currentFidelity.getSede().getTitoloIt();
                    }
                    sede_address = currentFidelity.getSede().getAddress();
                    sede_id = currentFidelity.getSedeId();
                }
                boolean sedeNotFound = true;
                // A linear search increments the counter of the sede with the same id. When none
                // matches, the loop leaves j equal to the size, so add(j, ...) appends. For ids 5,
                // 7, 5 the result is [5, 7], with sede 5's counter incremented once.
                if (arraySedi.size() != 0) {
                    int j;
                    for (j = 0; j < arraySedi.size(); j++) {

                        if (arraySedi.get(j).getId() == sede_id) {
                            arraySedi.get(j).incrementCounter();
                            sedeNotFound = false;
                        }
                    }
                    if (sedeNotFound) {
                        arraySedi.add(j, new Sede(sede_id, sede_title, sede_address));
                    }
                } else {
                    arraySedi.add(0, new Sede(sede_id, sede_title, sede_address));
                }
            }
        }
        // The loader is hidden and the list shown even when there were no records, giving an empty
        // list.
        view.findViewById(R.id.fidelity_sedi_list_loader).setVisibility(View.GONE);
        view.findViewById(R.id.fidelity_sedi_list_listview).setVisibility(View.VISIBLE);
        FidelitySediArrayAdapter adapter = new FidelitySediArrayAdapter(getActivity(), arraySedi);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Sede clickedSede = (Sede) parent.getItemAtPosition(position);
                FidelitySubscriberListFragment fidelitySubscriberListFragment = FidelitySubscriberListFragment.create(fidelityList, clickedSede.getId(), clickedSede.getTitle());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                ft.replace(R.id.fidelity_for_admin_container, fidelitySubscriberListFragment);
                ft.addToBackStack(null);
                ft.commit();
            }

        });
        if(arraySedi.size()==1&& firstRun){
            firstRun = false;
            // Builds a fresh row view for position 0 and fires the click listener above as if the
            // user had tapped it.
            listview.performItemClick(listview.getAdapter().getView(0,null,null),0,listview.getAdapter().getItemId(0));

        }

    }
    /**
     * Caches a row's text views in its tag so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder{
        public TextView sedeName;
        public TextView sedeId;
        public TextView sedeAddress;
        public TextView fidelityAmount;
    }

    class FidelitySediArrayAdapter extends ArrayAdapter <Sede> {
        private final Context context;
        private final ArrayList<Sede> array_sedi;

        public FidelitySediArrayAdapter(Context context, ArrayList<Sede> newArraySedi) {
            // The resource id -1 is never used for inflation, because getView inflates its own row
            // layout.
            super(context, -1, newArraySedi);
            this.context = context;
            this.array_sedi = newArraySedi;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Sede currentSede = array_sedi.get(position);
            String sede_title = currentSede.getTitle();
            View rowView = convertView;
            if (rowView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fidelity_sedi_list_item, parent, false);
                viewHolder.sedeName = (TextView) rowView.findViewById(R.id.sede_name);
                viewHolder.sedeId = (TextView) rowView.findViewById(R.id.sede_id);
                viewHolder.sedeAddress = (TextView) rowView.findViewById(R.id.sede_address);
                viewHolder.fidelityAmount = (TextView) rowView.findViewById(R.id.fidelity_amount);
                rowView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Every field is set on each bind, including an empty address, so a recycled row never
            // keeps text from the sede it showed before.
            viewHolder.sedeName.setText(sede_title);
            viewHolder.sedeId.setText(Integer.toString(currentSede.getId()));
            if(!currentSede.getAddress().equals("")) {
                viewHolder.sedeAddress.setText(currentSede.getAddress());
            } else {
                viewHolder.sedeAddress.setText("");
            }
            int sede_counter = currentSede.getCounter();
            String sede_counter_string = Integer.toString(sede_counter);
            viewHolder.fidelityAmount.setText(sede_counter_string);

            return rowView;


        }

    }


}
