/*
 * Reuses the SediListActivity list for parking places: entries are loaded through
 * startLoadParcheggi with the shared callback and parsed as PostPark.
 */
package com.pelsavik.optimum.android.activity;

import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.posts.PostPark;
import com.pelsavik.optimum.android.helper.posts.PostSede;

public class ParkListActivity extends SediListActivity {

    @Override
    protected void startLoadSedi() {
        OptimumProxy.getInstance().startLoadParcheggi(this, null, this.buildLoadSediCallback());
    }

    @Override
    protected Class<? extends PostSede> getPostClass() {
        return PostPark.class;
    }
}
