/*
 * Shows the fidelity cards of one sede as a searchable list sorted by name, and builds a
 * date-range activity report from the same card data. The owner passes the card list, sede id and
 * sede title through create before the fragment is shown. onViewCreated then turns each matching
 * card into a FidelitySubscriber row, fills the adapter and sends row clicks to the profile
 * screen. Text typed in the search view goes to the adapter's filter, which swaps the visible
 * subset and leaves the full copy alone. The report menu action opens a date picker for a result,
 * and the chosen range then drives createJsonForReport, which packs totals and per-user operations
 * into JSON for ReportActivity.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.FidelityProfileActivity;
import com.pelsavik.optimum.android.activity.FromToDatePicker;
import com.pelsavik.optimum.android.activity.ReportActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.CircularNetworkImageView;
import com.pelsavik.optimum.android.helper.gson.Fidelity;
import com.pelsavik.optimum.android.helper.gson.Operation;
import com.pelsavik.optimum.android.helper.gson.Subscriber;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidelitySubscriberListFragment extends Fragment {
    /**
     * Source cards for both the list and the report. List loading and the report action do nothing
     * while this is null.
     */
    ArrayList<Fidelity> fidelityList = null;
    ListView listview;
    FidelitySubscriberArrayAdapter adapter;
    /**
     * Only cards whose own sede id equals this value are shown in the list. The report ignores it
     * and walks every card in fidelityList.
     */
    int sedeId = 0;
    String sedeTitle = "";
    /**
     * Rows built from fidelityList. Each startLoadFidelity call clears and rebuilds them and sorts
     * them by name, and the adapter copies them when it is built.
     */
    ArrayList<FidelitySubscriber> arrayFidelitySubscriber = new ArrayList<FidelitySubscriber>();
    MenuItem overflowItem;
    /**
     * Request code handed to the date picker. onActivityResult accepts only results that carry
     * this same code.
     */
    private int fromToDateRequestCode;
    /**
     * Bounds of the report range, parsed from the picker result and checked inclusively against
     * each operation date.
     */
    Date fromDate;
    Date toDate;
    /**
     * Public no-argument constructor, as Android requires for fragment instantiation. create fills
     * the fields this constructor leaves at their defaults.
     */
    public FidelitySubscriberListFragment(){}

    /**
     * Factory that puts the card list, sede id and sede title straight into fields. Use it instead
     * of the bare constructor so startLoadFidelity has data when the view is created.
     */
    public static FidelitySubscriberListFragment create(ArrayList<Fidelity> fidelityList, int sedeId, String sedeTitle) {
        FidelitySubscriberListFragment fragment = new FidelitySubscriberListFragment();
        fragment.setFidelityList(fidelityList);
        fragment.setSedeId(sedeId);
        fragment.setSedeTitle(sedeTitle);

        return fragment;
    }
    public void setFidelityList(ArrayList<Fidelity> fidelityList) {
        this.fidelityList = fidelityList;
    }

    public void setSedeId(int sedeId) {
        this.sedeId = sedeId;
    }
    public void setSedeTitle(String sedeTitle) {
        this.sedeTitle = sedeTitle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fidelity_subscriber_list, container, false);

        // Search actionbar
        setHasOptionsMenu(true);
        return view;
    }
    @Override

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading runs here rather than in onCreateView because startLoadFidelity reads getView(),
        // which returns the view only after onCreateView has returned.
        startLoadFidelity();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fidelity_subscriber_list_menu, menu);
        overflowItem = menu.findItem(R.id.fidelity_subscriber_list_overflow_menu);
        // Tints the overflow icon with the action bar text color. SRC_ATOP keeps the icon's alpha
        // shape and replaces only its color.
        overflowItem.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        MenuItem searchItem = menu.findItem(R.id.fidelity_subscriber_list_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The action view may be absent, so all search setup below is skipped when it is null.
        if (searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.fidelity_list_search_hint));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                // Filters the list on each keystroke. Text typed before startLoadFidelity has
                // created the adapter is ignored.
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) {
                        adapter.getFilter().filter(newText);
                    }
                    return true;
                }

                // Returning false lets the SearchView run its default submit action. The list is
                // already filtered by onQueryTextChange.
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

            // Recolors every TextView nested inside the SearchView, including the query field, to
            // match the action bar.
            changeSearchViewTextColor(searchView);
        }
    }

    /**
     * Walks the view tree depth first. A TextView is recolored and ends its branch, a ViewGroup
     * recurses into each child, and any other view or null is left untouched.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.actionBarTextColorPrimary));
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button acts like the back key. Both handled cases return true to mark the event
        // as consumed.
        if (id == android.R.id.home){
            this.getActivity().onBackPressed();
        }
        else if(id == R.id.action_report) {
            pickFromToDates();
        }
        else {
            return super.onOptionsItemSelected(item);
        }



        return true;
    }

    /**
     * Needs loaded cards, so the report action does nothing while fidelityList is null. A fresh id
     * from the application becomes the request code, so onActivityResult can tell this result
     * apart.
     */
    private void pickFromToDates() {
        if (fidelityList != null) {
            Intent fromToDatePicker = new Intent(getActivity(), FromToDatePicker.class);
            fromToDateRequestCode = OptimumApplication.getInstance().getUniqueId();
            startActivityForResult(fromToDatePicker, fromToDateRequestCode);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed result for the request this fragment last started. Cancelled
        // pickers and other requests fall through with no effect.
        if (resultCode == Activity.RESULT_OK && requestCode == fromToDateRequestCode)
        {
            if (data != null) {
                try {
                    // Both extras are parsed with the shared Post.DateFormatter. A parse failure
                    // is logged, and a report is built only if both fields are non-null
                    // afterwards.
                    this.fromDate = Post.DateFormatter.parse(data.getStringExtra("from_date"));
                    this.toDate = Post.DateFormatter.parse(data.getStringExtra("to_date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (this.fromDate != null && this.toDate != null) {
                    createJsonForReport();
                }
            }
        }
    }

    /**
     * Builds the report JSON over every card in fidelityList and opens ReportActivity with it, or
     * shows an alert when no card has an operation inside the range. The loader stays visible
     * during this synchronous work and is hidden in both outcomes. Example: an intpoints card with
     * in-range operations of +10 and -4 adds 10 to totalAddedPoints and 4 to totalSubbedPoints.
     */
    private void createJsonForReport() {
        View view = getView();
        // Nothing is built once the view has been destroyed, since the loader cannot be shown.
        if (view != null) {
            view.findViewById(R.id.fidelity_subscriber_list_report_loader).setVisibility(View.VISIBLE);

            // Running totals across all cards. Subtracted totals are stored as positive numbers,
            // because negative amounts are subtracted from them.
            int totalAddedPoints = 0;
            int totalAddedCredits = 0;
            int totalSubbedPoints = 0;
            int totalSubbedCredits = 0;

            JSONArray allUsers = new JSONArray();

            JSONObject report = new JSONObject();

            // Report-level dates show only the day. Operation dates also show hours and minutes.
            SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat operationDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // get fidelity manager (we need it later to ready the fidelity amount given the type
            IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
            for (int i = 0; i < fidelityList.size(); i++)
            {
                // Each card has its own try block, so a JSON or date parse failure drops only that
                // card's entry and the loop goes on.
                try {
                    JSONArray operations = new JSONArray();
                    String name = "";
                    String email = "";
                    String cardNumber = "";
                    String created = "";
                    String credit = "";
                    String fidelityType = "";
                    Fidelity currentFidelity = fidelityList.get(i);
                    Subscriber currentSubscriber = currentFidelity.getSubscriber();
                    // Identity fields are filled only when a subscriber is attached. Otherwise
                    // they stay empty strings, and the type is still read below so operations can
                    // be classified.
                    if (currentSubscriber != null) {
                        name = currentSubscriber.getSurname() + " " + currentSubscriber.getName();
                        email = currentSubscriber.getEmail();
                        cardNumber = currentFidelity.getCardNumber();
                        created = currentFidelity.getCreated();
                        credit = currentFidelity.getAmount();
                        fidelityType = currentFidelity.getType();
                    }
                    fidelityType = currentFidelity.getType();

                    // Operations are first narrowed by the static helper filterByOperationExecutor
                    // and only then range-checked.
                    List<Operation> previousOp = FidelityProfileActivity.filterByOperationExecutor(currentFidelity.getOperations());
                    for (int j = 0; j < previousOp.size(); j++)
                    {
                        Operation currentOperation = previousOp.get(j);
                        if (currentOperation != null) {
                            Date opDate = Post.DateFormatter.parse(currentOperation.getCreated());
                            // The range is inclusive at both ends: an operation exactly at
                            // fromDate or toDate passes, because only dates strictly before or
                            // strictly after are rejected.
                            if (opDate != null && !opDate.after(this.toDate) && !opDate.before(this.fromDate)) {
                                int opAmount = currentOperation.getAddendum();
                                String opType = currentOperation.getOp();

                                Subscriber currentOpSubscriber = currentOperation.getExecutor();

                                String opExecutor = "";
                                if (currentOpSubscriber != null) {
                                    opExecutor = currentOpSubscriber.getSurname() + " " + currentOpSubscriber.getName();
                                }

                                // Amounts count toward the points totals only for intpoints cards
                                // and toward the credit totals only for points cards. Any other
                                // type is still listed but adds to no total. A zero amount takes
                                // the else branch and changes nothing.
                                if (fidelityType.equalsIgnoreCase("intpoints"))
                                {
                                    if (opAmount > 0)
                                        totalAddedPoints += opAmount;
                                    else
                                        totalSubbedPoints -= opAmount;
                                }

                                if (fidelityType.equalsIgnoreCase("points"))
                                {
                                    if (opAmount > 0)
                                        totalAddedCredits += opAmount;
                                    else
                                        totalSubbedCredits -= opAmount;
                                }

                                JSONObject operation = new JSONObject();
                                operation.putOpt("date", operationDateFormat.format(opDate));
                                operation.putOpt("optype", opType);
                                // Each amount is formatted for the card's type by the fidelity
                                // manager, the same conversion the list uses for credits.
                                operation.putOpt("amount", fidelityManager.makeCreditReadable(fidelityType, String.valueOf(opAmount)));
                                operation.putOpt("authorname", opExecutor);
                                operations.put(operation);
                            }
                        }
                    }

                    // A card enters the report only if at least one of its operations passed the
                    // range check. The resulting users array then decides whether a report is
                    // shown at all.
                    if (operations.length() > 0)
                    {
                        JSONObject user = new JSONObject();
                        user.putOpt("username", name);
                        user.putOpt("email", email);
                        user.putOpt("cardnumber", fidelityManager.makeIDReadable(cardNumber));
                        // The card's creation date is parsed from the shared format and re-emitted
                        // as day only.
                        user.putOpt("created", reportDateFormat.format(Post.DateFormatter.parse(created)));
                        user.putOpt("credit", fidelityManager.makeCreditReadable(fidelityType, credit));
                        user.putOpt("operations", operations);
                        allUsers.put(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            try {
                report.putOpt("users", allUsers);
                // Totals are formatted with fixed types that match how they were summed: credit
                // totals as points and point totals as intpoints.
                report.putOpt("total_addcredit", fidelityManager.makeCreditReadable("points", String.valueOf(totalAddedCredits)));
                report.putOpt("total_subcredit", fidelityManager.makeCreditReadable("points", String.valueOf(totalSubbedCredits)));
                report.putOpt("total_addpoints", fidelityManager.makeCreditReadable("intpoints", String.valueOf(totalAddedPoints)));
                report.putOpt("total_subpoints", fidelityManager.makeCreditReadable("intpoints", String.valueOf(totalSubbedPoints)));
                report.putOpt("datefrom", reportDateFormat.format(fromDate));
                report.putOpt("dateto", reportDateFormat.format(toDate));
                // reportdate records the moment of generation from the device clock.
                report.putOpt("reportdate", reportDateFormat.format(new Date()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The users array, not the totals, decides the outcome. A range with no matching
            // operations shows the empty_report_description alert instead of a report.
            if (allUsers.length() > 0) {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("report", report.toString());
                startActivity(intent);
                view.findViewById(R.id.fidelity_subscriber_list_report_loader).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.fidelity_subscriber_list_report_loader).setVisibility(View.GONE);
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(getResources().getString(R.string.empty_report_description)).show();
            }

        }
    }
    /**
     * Rebuilds the rows from fidelityList, keeping only cards that have a subscriber and whose
     * sede id matches this fragment's. It then sets the title count, sorts rows by name ignoring
     * case and binds a new adapter. Does nothing until both the view and the card list exist.
     */
    private void startLoadFidelity() {
        View view = getView();
        if (view != null && fidelityList != null) {
            arrayFidelitySubscriber.clear();
            if (fidelityList.size() > 0) {
                IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                for (int i = 0; i < fidelityList.size(); i++) {
                    Fidelity currentFidelity = fidelityList.get(i);
                    Subscriber currentSubscriber = currentFidelity.getSubscriber();
                    // This local shadows the field. The check below uses this.sedeId for the
                    // fragment's own value.
                    int sedeId = currentFidelity.getSedeId();
                    if (currentSubscriber != null && this.sedeId == sedeId) {
                        String imageurl = "";
                        if (currentSubscriber.getImage() != null) {
                            // A fixed suffix is appended to the image's base URL. Rows without an
                            // image keep an empty URL, which getView maps to the default drawable.
                            imageurl = currentSubscriber.getImage().getUrl() + "150X150Fcropped.jpg";
                        }

                        String name = currentSubscriber.getSurname() + " "+ currentSubscriber.getName();
                        String credit = currentFidelity.getAmount();
                        String fidelityID = currentFidelity.getCardNumber();
                        String fidelity_type = currentFidelity.getType();
                        // make credit readable
                        String realCreditString = fidelityManager.makeCreditReadable(fidelity_type, credit);
                        // The list shows the readable ID form, and the click handler later strips
                        // it back down before opening the profile.
                        fidelityID = fidelityManager.makeIDReadable(fidelityID);
                        arrayFidelitySubscriber.add(new FidelitySubscriber(name, fidelityID, imageurl, realCreditString));
                    }
                }
            }
            TextView fidelityListTitle = (TextView) view.findViewById(R.id.fidelity_subscriber_list_title);
            // The count is taken after the sede filter, so it matches the rows shown, not the size
            // of fidelityList.
            fidelityListTitle.setText(String.format(getString(R.string.fidelity_subscriber_list_title_format), sedeTitle, arrayFidelitySubscriber.size()));
            // A throwaway instance supplies the comparator because COMPARE_BY_NAME is an instance
            // field of the inner class.
            Collections.sort(arrayFidelitySubscriber, new FidelitySubscriber().COMPARE_BY_NAME);
            // Rows are shown from the adapter's own copies, so later changes to
            // arrayFidelitySubscriber appear only after the next rebuild.
            adapter = new FidelitySubscriberArrayAdapter(getActivity(), arrayFidelitySubscriber);

            view.findViewById(R.id.fidelity_subscriber_list_loader).setVisibility(View.GONE);
            view.findViewById(R.id.fidelity_subscriber_list_listview).setVisibility(View.VISIBLE);
            listview = (ListView) view.findViewById(R.id.fidelity_subscriber_list_listview);
            listview.setAdapter(adapter);
            listview.setTextFilterEnabled(true);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition goes through the adapter's getItem, so the position
                    // indexes the filtered list and the click maps to the row actually shown.
                    FidelitySubscriber clickedFidelitySubscriber = (FidelitySubscriber)parent.getItemAtPosition(position);

                    Intent i = new Intent(getActivity(), FidelityProfileActivity.class);
                    // Replace any space in the id string

                    String fidelityId = clickedFidelitySubscriber.getFidelityId().replaceAll(" ","");
                    //check if it contains initial id text
                    if(fidelityId.substring(0, 3).equalsIgnoreCase("id:"))
                        fidelityId = fidelityId.substring(3);
                    // check if the implicit privileges to perform these two actions...
                    com.pelsavik.optimum.android.helper.subscriber.Subscriber mainSubscriber = com.pelsavik.optimum.android.helper.subscriber.Subscriber.getInstance();
                    // The profile receives the ID with spaces and any leading "id:" label removed.
                    // Add is enabled only when the Subscriber singleton holds both the add and
                    // async-operation permissions, and sub only when it holds both the sub and
                    // async-operation permissions.
                    i.putExtra("fidelity_code", fidelityId);
                    i.putExtra("enable_add", mainSubscriber.hasFidelityAddPermission() && mainSubscriber.hasFidelityAsyncOperationsPermission());
                    i.putExtra("enable_sub", mainSubscriber.hasFidelitySubPermission() && mainSubscriber.hasFidelityAsyncOperationsPermission());
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Adapter over two private copies. Filtering always reads the full list, while getCount and
     * getItem serve the filtered list that publishResults replaces. Both start as copies of the
     * same input, so every row is visible until a query arrives.
     */
    public class FidelitySubscriberArrayAdapter extends ArrayAdapter<FidelitySubscriber>  implements Filterable {
        private final Context context;
        private final ArrayList<FidelitySubscriber> arrayFidelityClient;
        private ArrayList<FidelitySubscriber> filteredArrayFidelityClient;
        private FidelityFilter fidelityFilter;
        private ImageLoader mImageLoader;

        public FidelitySubscriberArrayAdapter(Context context, ArrayList<FidelitySubscriber> arrayFidelityClient) {
            // The resource id is never used, because getView is overridden and inflates its own
            // layout.
            super(context, -1, arrayFidelityClient);
            this.context = context;
            this.arrayFidelityClient = new ArrayList<FidelitySubscriber>(arrayFidelityClient);
            this.filteredArrayFidelityClient = new ArrayList<FidelitySubscriber>(arrayFidelityClient);
        }

        /**
         * Recycles rows through a ViewHolder kept in the view tag. On reuse the previous image URL
         * is cleared before rebinding. Every child view is made visible again because a
         * privacy-restricted earlier binding may have hidden some.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.fidelity_subscriber_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.subscriberImageView = (CircularNetworkImageView) convertView.findViewById(R.id.fidelity_subscriber_list_image);
                viewHolder.subscriberName = (TextView) convertView.findViewById(R.id.fidelity_subscriber_list_name);
                viewHolder.fidelityId = (TextView) convertView.findViewById(R.id.fidelity_subscriber_list_fidelity_id);
                viewHolder.fidelityAmount = (TextView) convertView.findViewById(R.id.fidelity_subscriber_list_fidelity_amount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.subscriberImageView.setImageUrl(null, mImageLoader);
            }
            viewHolder.subscriberImageView.setVisibility(View.VISIBLE);
            viewHolder.subscriberName.setVisibility(View.VISIBLE);
            viewHolder.fidelityId.setVisibility(View.VISIBLE);
            viewHolder.fidelityAmount.setVisibility(View.VISIBLE);

            FidelitySubscriber currentClient = getItem(position);
            mImageLoader = OptimumProxy.getInstance().getImageLoader();
            // An empty URL means the subscriber had no image, so the bundled default profile
            // drawable is shown instead.
            if (!currentClient.getImageUrl().equals("")) {
                viewHolder.subscriberImageView.setImageUrl(currentClient.getImageUrl(), mImageLoader);
            } else {
                viewHolder.subscriberImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_rounded_profile_image));
            }
            viewHolder.subscriberName.setText(currentClient.getName());
            viewHolder.fidelityId.setText("ID: " + currentClient.getFidelityId());
            viewHolder.fidelityAmount.setText(currentClient.getAmount());
            // Check implicit privs here..
            com.pelsavik.optimum.android.helper.subscriber.Subscriber mainSubscriber = com.pelsavik.optimum.android.helper.subscriber.Subscriber.getInstance();
            // Without the extended-list permission, the photo and the ID line are hidden. The name
            // line then shows the ID in the fidelity manager's privacy form, so no name is
            // displayed.
            if (!mainSubscriber.hasFidelityListExtendedPermission()) {

                IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();

                viewHolder.subscriberImageView.setVisibility(View.GONE);
                viewHolder.subscriberName.setText(fidelityManager.fidelityIDForPrivacy(currentClient.getFidelityId()));

                viewHolder.fidelityId.setVisibility(View.GONE);
            }


            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        private class ViewHolder {
            public CircularNetworkImageView subscriberImageView;
            public TextView subscriberName;
            public TextView fidelityId;
            public TextView fidelityAmount;
        }
        /**
         * Created on first use and then reused, so every query goes through one Filter instance.
         */
        public Filter getFilter() {
            if (fidelityFilter == null)
                fidelityFilter = new FidelityFilter();

            return fidelityFilter;
        }
        /**
         * getCount and getItem both read the filtered copy, so the list shows only matching rows
         * and positions refer to them.
         */
        public int getCount() {
            return filteredArrayFidelityClient.size();
        }
        public FidelitySubscriber getItem(int i) {
            return filteredArrayFidelityClient.get(i);
        }
        private class FidelityFilter extends Filter {

            /**
             * Runs on a worker thread, as Filter does, and reads only arrayFidelityClient, which
             * no code here changes after construction. A row matches when its name contains the
             * query or its ID, with all whitespace removed, contains it, both ignoring case.
             * Example: the query "ab12" matches the ID "AB 12 34", which becomes "ab1234".
             */
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.length() > 0)
                {
                    ArrayList<FidelitySubscriber> tempList = new ArrayList<FidelitySubscriber>();

                    // search name and fidelity id in the subscriber list
                    for (FidelitySubscriber fidelity : arrayFidelityClient)
                    {
                        // Whitespace is removed only from the ID side, so a query that contains
                        // spaces can still match through the name.
                        if (fidelity.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || fidelity.getFidelityId().toLowerCase().replaceAll("\\s","").contains(constraint.toString().toLowerCase()))
                            tempList.add(fidelity);
                    }

                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                }
                else
                {
                    // A null or empty query restores the full list.
                    filterResults.count = arrayFidelityClient.size();
                    filterResults.values = arrayFidelityClient;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Replaces the shown list on the main thread and refreshes the ListView.
                filteredArrayFidelityClient = (ArrayList<FidelitySubscriber>) results.values;
                notifyDataSetChanged();
            }
        }


    }

    /**
     * Display row for one card, holding the name, readable ID, image URL and formatted credit as
     * plain strings. The no-argument form fills every field with an empty string and is used to
     * reach the comparator.
     */
    class FidelitySubscriber {
        private String name;
        private String fidelityId;
        private String imageUrl;
        private String amount;
        public FidelitySubscriber() {
            this.name = "";
            this.fidelityId = "";
            this.imageUrl = "";
            this.amount = "";
        }
        public FidelitySubscriber(String name, String fidelityId, String url, String amount) {
            this.name = name;
            this.fidelityId = fidelityId;
            this.imageUrl = url;
            this.amount = amount;
        }
        public String getAmount() {
            return this.amount;
        }
        public String getName() {
            return this.name;
        }
        public String getFidelityId() {
            return this.fidelityId;
        }
        public String getImageUrl() { return this.imageUrl; }
        /**
         * Compares lowercased names, so sorting ignores case. Ties keep their input order because
         * Collections.sort is stable.
         */
        public Comparator<FidelitySubscriber> COMPARE_BY_NAME = new Comparator<FidelitySubscriber>() {
            public int compare(FidelitySubscriber one, FidelitySubscriber other) {
                return one.name.toLowerCase().compareTo(other.name.toLowerCase());
            }
        };
    }
}
