/*
 * Shows the user's fidelity cards in a sectioned list and lets them add a new card by choosing a
 * sede and then a card template. The lists come in through create; onCreate narrows the sedi and
 * builds the adapter, and onViewCreated binds the views, wires the floating button and fills the
 * list. With more than one sede the button opens a sede picker; otherwise it works with the single
 * sede's templates directly. Picker results return through onActivityResult, matched against
 * request codes kept in fields, and end in createFidelity, which obtains an external account id,
 * asks the proxy to create the card, appends it and opens it. The lists for the picker activities
 * go through static fields on SediListActivity and CardListActivity, set just before each launch.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.AdminConsoleActivity;
import com.pelsavik.optimum.android.activity.CardListActivity;
import com.pelsavik.optimum.android.activity.SediListActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.DisplayFidelityIntent;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.events.SediIntent;
import com.pelsavik.optimum.android.events.TemplatesIntent;
import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.posts.PostCard;
import com.pelsavik.optimum.android.helper.posts.PostSede;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class FidelityListFragment extends Fragment {

    private FloatingActionButton fab;
    private View loader;
    private ListView listview;

    /**
     * Built in onCreate by initAdapter, so it exists before onViewCreated attaches it to the list
     * view; each row is a TagHashMap keyed "title", "code" and optionally "image_url", with the
     * Fidelity as its tag.
     */
    private SectionedListAdapter<Fidelity> adapter;
    /**
     * Never null after create; onCreate replaces it with the fidelity manager's filtered list, and
     * its size decides both the button's visibility and which path a click takes.
     */
    private ArrayList<PostSede> sedi;
    /**
     * Every template known to the fragment; getAvailableTemplates narrows it to one sede, and
     * template results are looked up here by id.
     */
    private ArrayList<PostCard> cards;

    // Empty until create sets it: a fragment restored without its lists shows no cards until
    // its activity replaces it.
    private ArrayList<Fidelity> fidelities = new ArrayList<>();

    /**
     * Read only once, in initAdapter during onCreate, so it must be set before the fragment is
     * created by the framework; left null, rows open the fidelity's detail screen instead.
     */
    private SectionedListAdapter.OnItemClickListener<Fidelity> onItemClicked;

    /**
     * Both codes are replaced with a fresh getUniqueId value just before each
     * startActivityForResult, so onActivityResult can tell which picker answered.
     */
    private int requestCodeForSede;
    private int requestCodeForTemplate;

    /**
     * Null sedi or cards become empty lists so the size checks and loops later in the fragment
     * need no null guard; fidelities is stored as passed.
     */
    public static FidelityListFragment create(ArrayList<Fidelity> fidelities, ArrayList<PostSede> sedi, ArrayList<PostCard> cards) {
        FidelityListFragment fragment = new FidelityListFragment();

        fragment.fidelities = fidelities;
        fragment.sedi = sedi;
        if(fragment.sedi == null) {
            fragment.sedi = new ArrayList<>();
        }

        fragment.cards = cards;
        if(fragment.cards == null) {
            fragment.cards = new ArrayList<>();
        }

        return fragment;
    }

    public void setOnItemClicked (SectionedListAdapter.OnItemClickListener<Fidelity> onItemClicked) {
        this.onItemClicked = onItemClicked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Subscriber me = Subscriber.getInstance();
        // Neither redirect returns, so the sedi filtering and adapter setup below still run after
        // a redirect has been started.
        if (!me.isLogged()) {
            Intent intent = new LoginActivityIntent(getActivity());
            startActivity(intent);
            getActivity().finish();
        }
        if (me.hasAdminConsolePermission()) {
            Intent intent = new Intent(getActivity(), AdminConsoleActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }

        IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();

        // filter the sedi related to the fidelities
        sedi = fidelityManager.filterSediForNewFidelity(sedi, fidelities);

        // Done here rather than in onCreateView so the adapter, and the click listener chosen from
        // onItemClicked, are ready before the list view is bound.
        initAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fidelity_list, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loader = view.findViewById(R.id.fidelity_list_loader);

        fab = (FloatingActionButton) view.findViewById(R.id.fidelity_list_fab);

        // show fab only if there are sedi and if there is a connection
        if (sedi.size() > 0 && OptimumProxy.getInstance().connectionAvailable()) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        // Held in a final local so the anonymous listener can reach the fragment's fields and
        // methods.
        final FidelityListFragment fragment = this;

        // fab action click
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With several sedi the user must choose one first, and the list handed to
                // SediListActivity is filtered again against the current fidelities, which may
                // have grown since onCreate.
                if(fragment.sedi.size() > 1) {
                    // load activity with sedi list
                    SediListActivity.sedi = OptimumApplication.getInstance().getFidelityManager().filterSediForNewFidelity(fragment.sedi, fragment.fidelities);
                    SediIntent intent = new SediIntent(fragment.getActivity(), "", true, false);
                    // unique request id
                    fragment.requestCodeForSede = ((OptimumApplication)(fragment.getActivity().getApplication())).getUniqueId();
                    fragment.startActivityForResult(intent, fragment.requestCodeForSede);
                } else {
                    // The button is shown only when sedi was non-empty at view creation, so this
                    // branch normally sees exactly one sede. For example, three matching templates
                    // open the template picker, one creates the card at once, and none does
                    // nothing.
                    PostSede sede = fragment.sedi.get(0);
                    ArrayList<PostCard> templates = fragment.getAvailableTemplates(fragment.cards, sede);
                    if (templates.size() > 1) {
                        CardListActivity.cards = templates;
                        TemplatesIntent intent = new TemplatesIntent(fragment.getActivity(), sede.getHeaderTitle(), sede.getId(), true);
                        // unique request id
                        fragment.requestCodeForTemplate = OptimumApplication.getInstance().getUniqueId();
                        fragment.startActivityForResult(intent, fragment.requestCodeForTemplate);
                    } else if(templates.size() == 1) {
                        fragment.createFidelity(sede, templates.get(0));
                    }
                }
            }
        });

        listview = (ListView) view.findViewById(R.id.fidelity_list_listview);
        // set the adapter to listview
        listview.setAdapter(adapter);

        // Must follow the loader lookup above, because populateAdapter hides the loader.
        populateAdapter();
    }

    /**
     * The field names and view ids are paired by position: "title" fills the title view and "code"
     * the code view; these keys must match the ones populateAdapter puts into each row.
     */
    private void initAdapter() {
        final FidelityListFragment fragment = this;

        // prepare list_item to show the card (elements of listview)
        String[] listItemFields = {"title", "code"};
        int[] listItemIDs = {R.id.fidelity_list_item_title, R.id.fidelity_list_item_code};
        adapter = new SectionedListAdapter<>(getActivity(), R.layout.fidelity_list_item, listItemFields, listItemIDs);

        // use imageview for card image
        String[] imageFields = {"image_url"};
        int[] imageViewIDs = {R.id.fidelity_list_item_image};
        adapter.useImages(imageFields, imageViewIDs, OptimumProxy.getInstance().getImageLoader());

        // item clicked listener
        if(onItemClicked == null) {
            adapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener<Fidelity>() {
                @Override
                public void onClick(ViewGroup parent, View view, TagHashMap<Fidelity> item, int i) {
                    Fidelity fid = item.getTag();
                    Intent intent = new DisplayFidelityIntent(fragment.getActivity(), fid.getTitle(), fid);
                    fragment.startActivity(intent);
                }
            });
        } else {
            adapter.setOnItemClickListener(onItemClicked);
        }


    }

    /**
     * Rebuilds every row from fidelities, so it is also used to refresh the list after a new card
     * is added. The data-set notification and hiding the loader go through runOnUiThread, which
     * runs them on the UI thread from whichever thread calls this.
     */
    private void populateAdapter() {
        adapter.clear();

        for (Fidelity fidelity : fidelities) {
            TagHashMap<Fidelity> item = new TagHashMap<>();
            item.setTag(fidelity);
            item.put("title", fidelity.getTitle());
            item.put("code", fidelity.getCardNumber());
            String image_url = fidelity.getImageUrl("488X300Fcroppedtop@2x.jpg");
            // The image key is added only for a non-empty URL, so rows without a picture carry no
            // "image_url" entry at all.
            if(image_url != null && !image_url.isEmpty()) {
                item.put("image_url", image_url);
            }
            adapter.add(item);
        }

        final FidelityListFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                fragment.loader.setVisibility(View.GONE);
            }
        });
    }

    // get the templates available for the sede passed
    private ArrayList<PostCard> getAvailableTemplates(ArrayList<PostCard> cards, PostSede sede) {
        // Keeps the order of cards; returns an empty list when no template is available for the
        // sede.
        ArrayList<PostCard> availableTemplates = new ArrayList<>();
        for (PostCard template : cards) {
            // check if template is available
            if (template.isAvailableFor(sede)) {
                availableTemplates.add(template);
            }
        }
        return availableTemplates;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers are ignored entirely, leaving the fragment as it was.
        if(resultCode == Activity.RESULT_OK) {
            PostSede sedeSelected = null;

            // check request code + retrieve selected sede
            if (requestCode == requestCodeForSede || requestCode == requestCodeForTemplate) {
                /*
                in this case we could receive the sede id selected or the template id selected.
                In both cases we need the sede selected.
                */
                int id = data.getIntExtra("sede_id", -1);
                for (PostSede sede : sedi) {
                    if (sede.getId().equals(id)) {
                        sedeSelected = sede;
                        break;
                    }
                }
            }

            // Unlike the button's single-sede path, this always opens the template picker,
            // whatever the number of templates available for the chosen sede.
            if(requestCode == requestCodeForSede && sedeSelected != null) {
                // load activity with templates
                CardListActivity.cards = getAvailableTemplates(cards, sedeSelected);
                TemplatesIntent intent = new TemplatesIntent(getActivity(), sedeSelected.getHeaderTitle(), sedeSelected.getId(), true);
                // unique request id
                requestCodeForTemplate = OptimumApplication.getInstance().getUniqueId();
                startActivityForResult(intent, requestCodeForTemplate);
            }

            // The card is looked up in the full cards list by "card_id"; creation goes ahead only
            // when both the card and the sede from this same result were found.
            if(requestCode == requestCodeForTemplate) {
                // get selected template
                int id = data.getIntExtra("card_id", -1);
                PostCard cardSelected = null;
                for (PostCard card : cards) {
                    if (card.getId().equals(id)) {
                        cardSelected = card;
                        break;
                    }
                }
                if (cardSelected != null && sedeSelected != null) {
                    createFidelity(sedeSelected, cardSelected);
                }
            }
        }
    }

    // fidelity creation (with external account id check)
    protected void createFidelity(final PostSede sede, final PostCard card){
        final FidelityListFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.loader.setVisibility(View.VISIBLE);
            }
        });

        OptimumApplication.getInstance().getFidelityManager().obtainExternalAccountID(getActivity(), sede, card, new IFidelityManager.ObtainExternalAccountIDCallback() {
            @Override
            public void onSuccess(String externalAccountID) {
                if (isAdded()) {
                    OptimumProxy.getInstance().createFidelity(getActivity(), card.getId().toString(), sede.getId().toString(), externalAccountID, new OptimumProxy.JsonResultCallback() {

                        @Override
                        public void call(JSONObject result) {
                            // even if jsonobject should not be null, check anyway
                            if (isAdded() && result != null) {
                                // On success the new card is built from the returned JSON,
                                // appended, shown via populateAdapter (which also hides the
                                // loader) and then opened in its detail screen.
                                Fidelity fidelity = new Fidelity(result);
                                fragment.fidelities.add(fidelity);
                                fragment.populateAdapter();
                                DisplayFidelityIntent intent = new DisplayFidelityIntent(fragment.getActivity(), "", fidelity);
                                fragment.startActivity(intent);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final TeamSystemException teamSystemException) {
                if (isAdded()) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hide loader
                            fragment.loader.setVisibility(View.GONE);

                            // A null exception gets a generic creation error; otherwise the
                            // exception's own message is shown in a modal.
                            if (teamSystemException == null) {
                                OptimumApplication.getInstance().showError(R.string.fidelity_creation_error);
                            } else {
                                // open modal with TeamSystemException's message
                                OptimumApplication.getInstance().shoModal(fragment.getActivity(), null, teamSystemException.getMessage(), null);
                            }
                        }
                    });
                }
            }
        });
    }

}
