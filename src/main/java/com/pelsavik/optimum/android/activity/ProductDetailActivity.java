/*
 * Shows the details of one product by placing a ProductDetailFragment in the
 * activity_with_fragment container. The caller must fill the static Product, Features and Shops
 * fields before starting the activity. onCreate sets the title from the optional EXTRA_TITLE
 * extra, then builds the fragment from those fields, using empty lists for null Features or Shops.
 * When Product is null, no fragment is added and the container stays empty.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.ProductDetailFragment;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.ecommerce.Product;
import com.pelsavik.optimum.android.helper.ecommerce.Shop;

import java.util.ArrayList;
import java.util.Collection;

public class ProductDetailActivity extends AppCompatActivity
{
	// public il setter da invocare prima di lanciare l'activity
	public static Product Product = null;
	/**
	 * Optional: null is read as an empty list when the fragment is built.
	 */
	public static Collection<Feature> Features = null;
	public static Collection<Shop> Shops = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		Intent data = getIntent();
		// getExtras() is dereferenced directly, so the launching intent must carry at least one
		// extra, even if it has no title.
		String title = data.getExtras().getString(Intent.EXTRA_TITLE, "");
		if (!title.isEmpty()){
			setTitle(title);
		}

		if (Product != null) {
			Product p = Product;
			Collection<Feature> f = Features != null ? Features : new ArrayList<Feature>();
			Collection<Shop> s = Shops != null ? Shops : new ArrayList<Shop>();
			ProductDetailFragment fragment = ProductDetailFragment.create(p, f, s);
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// The fragment keeps its product in fields, so a restored one is replaced before it gets
			// a view.
			transaction.replace(R.id.fragment_container, fragment);
			// commitNow runs the replace at once, so the fragment is attached before onCreate
			// returns.
			transaction.commitNow();
		}
	}

}
