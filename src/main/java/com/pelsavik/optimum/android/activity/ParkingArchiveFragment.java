/*
 * Shows the user's parking stays as a list grouped under date headers, with the newest days first.
 * The list can be limited to active or finished stays. create stores the filter and the allowed
 * payments before the fragment is attached. onViewCreated builds the adapter and shows the loader,
 * and each onResume asks OptimumProxy for the stays as a JSON array. The callback rebuilds the
 * adapter rows through toMap, keeping only the stays the filter admits, then refreshes the list
 * and the loader and empty text on the UI thread. Tapping a row opens the stay's detail page with
 * the same allowed payments.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.NewParkingIntent;
import com.pelsavik.optimum.android.events.ParkingArchiveIntent;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.parking.Sosta;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingArchiveFragment extends Fragment {
    /**
     * The adapter field is assigned inside buildAdapter and read later by the load callback, so it
     * must exist before any load runs.
     */
    private ListView list;
    private SectionedListAdapter<Sosta> adapter;
    private View loader;
    private TextView emptyText;
    private ParkingArchiveIntent.Filter filter;
    /**
     * One formatter both writes the "date" header text in toMap and parses it back in the section
     * comparator, so both uses must share this pattern: a day name and then day/month/year with no
     * leading zeros.
     */
    private SimpleDateFormat headerDateFormatter = new SimpleDateFormat("E d/M/yyyy");
    private ArrayList<ParkingBuilderFragment.Payments> allowedPayments = new ArrayList<>();

    /**
     * The values are set straight into fields. A null filter becomes NONE, and null payments keep
     * the empty list, so neither field is ever null after create.
     */
    public static Fragment create(ParkingArchiveIntent.Filter filter, ArrayList<ParkingBuilderFragment.Payments> allowedPayments) {
        ParkingArchiveFragment fragment = new ParkingArchiveFragment();
        fragment.filter = filter;
        if (fragment.filter == null) fragment.filter = ParkingArchiveIntent.Filter.NONE;
        if (allowedPayments != null) fragment.allowedPayments = allowedPayments;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_layout, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(R.id.list_layout_list);
        emptyText = (TextView) view.findViewById(R.id.list_layout_emptytext);
        // The empty text stays hidden until a load finishes with no rows.
        emptyText.setText(R.string.nessuna_sosta);
        emptyText.setVisibility(View.GONE);
        loader = view.findViewById(R.id.main_loader);
        loader.setVisibility(View.VISIBLE);
        // buildAdapter runs here, before the first onResume, so startLoadSoste always finds the
        // adapter in place.
        list.setAdapter(buildAdapter());
        list.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from a stay's detail shows current data.
        startLoadSoste();
    }

    private void startLoadSoste() {
        // Returns early when detached or when the proxy is not yet created; the loader then keeps
        // whatever visibility it had.
        if (getActivity() == null || !OptimumProxy.hasInstance()) return;
        final ParkingArchiveFragment fragment = this;
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        OptimumProxy.getInstance().startLoadSoste(getActivity(), new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonArray) {
                if (fragment.getActivity() == null) return;
                // Rows are rebuilt from scratch on each load, so repeated resumes do not pile up
                // duplicates; the list view only sees the change at notifyDataSetChanged below.
                fragment.adapter.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped.
                    if (jsonObject == null) continue;
                    Sosta sosta = new Sosta(jsonObject);
                    // NONE keeps every stay, ACTIVES keeps only stays where isActive is true, and
                    // FINISHED keeps only the rest.
                    switch (filter) {
                        case NONE:
                            fragment.adapter.add(toMap(sosta));
                            break;
                        case ACTIVES:
                            if (sosta.isActive())
                                fragment.adapter.add(toMap(sosta));
                            break;
                        case FINISHED:
                            if (!sosta.isActive())
                                fragment.adapter.add(toMap(sosta));
                            break;
                    }
                }
                //UI
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                        fragment.loader.setVisibility(View.GONE);
                        // The "no stays" text appears only when the filter left the adapter empty.
                        if (fragment.adapter.getCount() <= 0)
                            fragment.emptyText.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Builds one row: each key feeds the view bound to it in buildAdapter, and the Sosta itself
     * rides along as the tag for the click handler. The subtitle is plate, start time and end
     * time, joined by en dashes and written as short locale times. The footer divides the amount
     * by 100 and shows two decimals with the default locale's separator, so 250 becomes "2.50".
     */
    private TagHashMap<Sosta> toMap(Sosta sosta) {
        TagHashMap<Sosta> map = new TagHashMap<>();
        map.setTag(sosta);
        map.put("title", sosta.getParkTitle());
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String subTitle = sosta.getTarga() + " \u2013 " + tf.format(sosta.getStart().getTime()) + " \u2013 " + tf.format(sosta.getEnd().getTime());
        map.put("subtitle", subTitle);
        map.put("footer", String.format(getResources().getString(R.string.parking_amount_format), String.format("%.2f", sosta.getTotalAmount().floatValue() / 100f)));
        map.put("date", headerDateFormatter.format(sosta.getStart().getTime()));
        String url = null;
        ImageHolder image = sosta.getParkCover();
        if (image != null) url = image.getUrl("290X290Fcropped.jpg");
        // With no cover, or an empty URL, the key is simply absent.
        if (url != null && !url.isEmpty()) map.put("image_url", url);
        String[] hiddenKeys = {"partial_row", "icon"};
        // Null values here hide the matching views through hideOnNullValues in buildAdapter.
        for (String string : hiddenKeys) map.put(string, null);
        map.put("badge", null);
        map.put("play", null);
        map.put("pause", null);
        return map;
    }

    private ListAdapter buildAdapter() {
        final ParkingArchiveFragment fragment = this;
        adapter = new SectionedListAdapter<>(getActivity(), R.layout.menu_list_item,
                new String[]{"title", "subtitle", "footer", "badge"},
                new int[]{R.id.menu_list_item_title, R.id.menu_list_item_subtitle, R.id.menu_list_item_footer, R.id.menu_list_item_badge});
        adapter.useImages(new String[]{"play", "pause"}, new int[]{R.id.menu_list_item_play, R.id.menu_list_item_pause}, true);
        // Remote cover images are fetched through the proxy's shared image loader.
        adapter.useImages(new String[]{"image_url"}, new int[]{R.id.menu_list_item_image}, OptimumProxy.getInstance().getImageLoader());
        adapter.useSectionHeaders(R.layout.list_item_header, "date", R.id.list_item_header_title, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // An unparsable header makes the comparator return 0, so that pair is treated as
                // the same day.
                int result = 0;
                try {
                    //preferisco eventuali date da ordinare più recenti in testa
                    result = fragment.headerDateFormatter.parse(lhs).compareTo(fragment.headerDateFormatter.parse(rhs)) * -1;
                } catch (ParseException e) {
                }
                return result;
            }
        });
        adapter.hideOnNullValues(new String[]{"partial_row", "icon", "badge", "play", "pause"}, new int[]{
                R.id.menu_list_item_partial_bottom_row,
                R.id.menu_list_item_icon,
                R.id.menu_list_item_badge,
                R.id.menu_list_item_play,
                R.id.menu_list_item_pause
        });
        // A tap opens the stay's detail page by its URL, passing on the payments this fragment was
        // created with.
        adapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener<Sosta>() {
            @Override
            public void onClick(ViewGroup parent, View view, TagHashMap<Sosta> item, int position) {
                Sosta sosta = item.getTag();
                NewParkingIntent intent = new NewParkingIntent(fragment.getActivity(), fragment.getResources().getString(R.string.dettaglio_sosta), null, sosta.getUrl(), fragment.allowedPayments);
                fragment.getActivity().startActivity(intent);
            }
        });
        return adapter;
    }
}
