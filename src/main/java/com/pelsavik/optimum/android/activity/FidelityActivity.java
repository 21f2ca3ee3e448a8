/*
 * Shows the logged-in user's fidelity cards once three lists have loaded in parallel: fidelities,
 * sedi (requested with the fidelity manager's params) and card templates. A user who is not logged
 * in is sent to login, and this screen finishes. Each callback fills its list, sets its flag and
 * calls checkDataLoaded, which acts only when all three are in. It then chooses between the list
 * fragment and one fidelity's display, and hides the loader. Back is ignored until that fragment
 * has been placed.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.fragment.DisplayFidelityFragment;
import com.pelsavik.optimum.android.fragment.FidelityListFragment;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostCard;
import com.pelsavik.optimum.android.helper.posts.PostSede;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FidelityActivity extends BaseAppCompatActivity {
    private View loader;

    private boolean fidelitiesLoaded = false;
    private ArrayList<Fidelity> fidelities = new ArrayList<>();
    private boolean sediLoaded = false;
    private ArrayList<PostSede> sedi = new ArrayList<>();
    private boolean cardsLoaded = false;
    private ArrayList<PostCard> cards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!Subscriber.getInstance().isLogged())
        {
            LoginActivityIntent loginIntent = new LoginActivityIntent(this);
            startActivity(loginIntent);
            finish();
            // Returning here skips setContentView, so the loader is never looked up on this path.
            return;
        }
        setContentView(R.layout.activity_fidelity);
        loader = findViewById(R.id.activity_fidelity_loader);
        loader.setVisibility(View.VISIBLE);
        loadData();
    }

    private boolean canFinish = false;
    private void loadData()
    {
        // Flags and lists are reset before the requests so that a load starts from empty; each
        // callback below sets only its own flag.
        fidelitiesLoaded = false;
        fidelities.clear();
        sediLoaded = false;
        sedi.clear();
        cardsLoaded = false;
        cards.clear();

        final FidelityActivity activity = this;
        OptimumProxy.getInstance().startLoadFidelity(this, new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonResult) {
                // A null fidelity result still counts as loaded, leaving the list empty.
                if(jsonResult != null) {
                    for (int i = 0; i < jsonResult.length(); i++) {
                        JSONObject currentFidelity = jsonResult.optJSONObject(i);
                        if (currentFidelity != null) {
                            Fidelity fidelity = new Fidelity(currentFidelity);
                            activity.fidelities.add(fidelity);
                        }
                    }
                }
                activity.fidelitiesLoaded = true;
                activity.checkDataLoaded();
            }
        });
        IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
        OptimumProxy.getInstance().startLoadSedi(this, fidelityManager.getRequestParams(), false, new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonResult) {
                for (int i = 0; i < jsonResult.length(); i++) {
                    JSONObject jsonObject = jsonResult.optJSONObject(i);
                    if (jsonObject != null) {
                        // Objects are cast to PostSede here and to PostCard below, so Post.create
                        // must return those subtypes for these responses.
                        PostSede sede = (PostSede)Post.create(jsonObject);
                        activity.sedi.add(sede);
                    }
                }
                activity.sediLoaded = true;
                activity.checkDataLoaded();
            }
        });
        OptimumProxy.getInstance().startLoadCardTemplates(this, new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonResult) {
                for (int i = 0; i < jsonResult.length(); i++) {
                    JSONObject jsonObject = jsonResult.optJSONObject(i);
                    if (jsonObject != null) {
                        PostCard card = (PostCard)Post.create(jsonObject);
                        activity.cards.add(card);
                    }
                }
                activity.cardsLoaded = true;
                activity.checkDataLoaded();
            }
        });
    }

    private void checkDataLoaded() {
        if (fidelitiesLoaded && sediLoaded && cardsLoaded) {
            // canAdd becomes true when, for some sede from filterSediForNewFidelity and some card
            // available for it, an existing fidelity differs in sede id or template id. For
            // example, a fidelity for sede A with template T and an eligible sede B gives true.
            // With no fidelities the inner loop never runs, so canAdd stays false.
            boolean canAdd = false;
            ArrayList<PostSede> sediPerCui = OptimumApplication.getInstance().getFidelityManager().filterSediForNewFidelity(sedi, fidelities);
            for (PostSede sede : sediPerCui) {
                for (PostCard card : cards) {
                    if (card.isAvailableFor(sede)) {
                        for (Fidelity fidelity : fidelities) {
                            if (!fidelity.getSedeId().equals(sede.getId()) ||
                                !fidelity.getTemplateId().equals(card.getId()))
                                canAdd = true;
                        }
                    }
                }
            }

            Fragment fragmentToLoad;
            // The list fragment is used when adding is possible or when there is not exactly one
            // fidelity, zero included. Only a single fidelity with nothing to add opens its
            // display directly.
            if (canAdd || fidelities.size() != 1) {
                fragmentToLoad = FidelityListFragment.create(fidelities, sedi, cards);
            }
            else {
                fragmentToLoad = DisplayFidelityFragment.create(fidelities.get(0));
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replaces the fragment restored on recreation, which came back without its lists.
            ft.replace(R.id.fragment_container, fragmentToLoad);
            ft.commitAllowingStateLoss();
            // From here on, Back is passed through to the default handling.
            canFinish = true;

            final FidelityActivity activity = this;
            // runOnUiThread runs the change at once on the UI thread, or posts it there from any
            // other thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loader.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until checkDataLoaded has placed a fragment.
        if (canFinish)
            super.onBackPressed();
    }
}
