/*
 * Builds an explicit intent for ProductDetailActivity with an optional title. The product, its
 * features and its shops travel through three static fields on the activity instead of extras.
 */
package com.pelsavik.optimum.android.events.ecommerce;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ProductDetailActivity;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.ecommerce.Product;
import com.pelsavik.optimum.android.helper.ecommerce.Shop;

import java.util.Collection;

public class ProductDetailIntent extends Intent {

    public static final String ACTION_NAME = ProductDetailIntent.class.getName();

    public ProductDetailIntent(Context packageContext,
                               String title,
                               Product product,
                               Collection<Feature> features,
                               Collection<Shop> shops) {
        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {
            this.putExtra(Intent.EXTRA_TITLE, title);
        }

        // These objects are not serialized, so the activity receives the same references.
        // Constructing another ProductDetailIntent before this one starts overwrites all three
        // values.
        ProductDetailActivity.Product = product;
        ProductDetailActivity.Features = features;
        ProductDetailActivity.Shops = shops;
        this.setClass(packageContext, ProductDetailActivity.class);
    }
}
