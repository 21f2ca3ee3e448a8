/*
 * Parses an ecommerce response into an EcommerceResult holding the total count, the products,
 * features keyed by name and shops keyed by post id. A shop whose code equals "shop_master_code"
 * becomes the master shop. Missing arrays are treated as empty, and a null or unsuccessful
 * response gives null.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcommerceUtils {
	/**
	 * Fields are filled directly by parseEcommerceResult; callers only read them.
	 */
	public static class EcommerceResult {
		protected int total = 0;
		protected ArrayList<Product> products = new ArrayList<>();
		protected HashMap<String, Feature> features = new HashMap<>();
		protected HashMap<Integer, Shop> shops = new HashMap<>();
		protected Integer shopMasterId = null;

		public int getTotal() { return total; }
		public ArrayList<Product> getProducts() { return products; }
		public HashMap<String, Feature> getFeatures() { return features; }
		public HashMap<Integer, Shop> getShops() { return shops; }
		/**
		 * Uses the id recorded while parsing; that id stays null when no shop matched the master
		 * code.
		 */
		public Shop getShopMaster() { return this.shops.get(shopMasterId); }
	}

	public static EcommerceResult parseEcommerceResult(JSONObject raw) {
		if (raw == null) return null;

		// A missing or false "success" gives null, the same as a null input, so callers cannot
		// tell the two apart.
		boolean success = raw.optBoolean("success", false);
		if (!success) return null;

		EcommerceResult ecommerceResult = new EcommerceResult();
		ecommerceResult.total = raw.optInt("total", 0);
		JSONArray result = raw.optJSONArray("result");
		ArrayList<Product> products = new ArrayList<>();
		if (result != null) {
			for (int i=0; i<result.length(); i++) {
				JSONObject productJson = result.optJSONObject(i);
				// Entries that are not objects are skipped.
				if (productJson == null) continue;

				products.add(new Product(productJson));
			}
		}

		ecommerceResult.products = products;

		JSONArray features = raw.optJSONArray("features");
		// A missing array means no features; when names repeat, the later feature replaces the
		// earlier one.
		if (features == null) features = new JSONArray();
		for(Feature feature: Feature.fromJSONArray(features)) {
			ecommerceResult.features.put(feature.getName(), feature);
		}

		JSONArray sedi = raw.optJSONArray("sedi");
		if (sedi == null) sedi = new JSONArray();
		String shopMasterCode = raw.optString("shop_master_code", "");
		for (PostSede p : Post.createList(sedi,PostSede.class)) {
			Shop s = Shop.create(p);
			ecommerceResult.shops.put(p.getId(), s);
			// An empty code means no master, and when several shops match, the last one wins.
			if ((!shopMasterCode.isEmpty()) &&
				(shopMasterCode.equals(s.getCode()))) {
				ecommerceResult.shopMasterId = s.getShopId();
			}
		}

		return ecommerceResult;
	}
}
