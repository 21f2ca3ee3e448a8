/*
 * Lists sedi (PostSede entries) by name, each with its distance from the user, and returns the
 * tapped one to the caller. Two asynchronous inputs feed the list: the device location, and the
 * posts, which come either from the server or from the static sedi field. Each input sets its flag
 * and calls populateAdapter, which fills the list only once both flags are true, so the arrival
 * order does not matter. A refused location permission delivers a null location, so the list still
 * appears. Subclasses can change the post class, the load call and the result key.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.MapUtils;
import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.SediIntent;
import com.pelsavik.optimum.android.helper.DistanceSorter;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SediListActivity extends BaseAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	protected SectionedListAdapter<PostSede> adapter;
	/**
	 * Non-null only when EXTRA_RESULT_TO_STATIC was set. It decides whether the tapped sede is
	 * also pushed to the application.
	 */
	private Integer intentRequestCode;
	private View loader;
	private ListView listView;

	private Callback<Location> readLocationCallback;

	private Location location;

	/**
	 * Read when EXTRA_LOAD_FROM_STATIC is set, so the caller fills it before launch. posts then
	 * points at this same list, and the name sort reorders it.
	 */
	public static ArrayList<PostSede> sedi;

	private ArrayList<PostSede> posts = new ArrayList<PostSede>();
	/**
	 * Each flag is set by its own callback; populateAdapter waits for both.
	 */
	private boolean postsLoaded = false;
	private boolean locationRetrieved = false;

	/**
	 * The extra key under which the tapped sede's id is returned; subclasses may change it.
	 */
	protected String resultIdKey = "sede_id";

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean abilitato = false;
		for(int i=0;i< permissions.length;i++) {
			if(permissions[i].equals("android.permission.ACCESS_FINE_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				abilitato = true;
		}
		if(abilitato)
			OptimumApplication.getInstance().startReadLocation(readLocationCallback);
		else
			readLocationCallback.call(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final SediListActivity activity = this;

		// setup su LOCATION
		readLocationCallback = new Callback<Location>()
		{
			@Override
			public void call(Location location)
			{
				// location may be null when permission was refused.
				activity.location = location;
				activity.locationRetrieved = true;
				activity.populateAdapter();
			}
		};

		if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			// If permission is missing, location reading waits for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, OptimumApplication.getInstance().getUniqueId());
		}else {
			OptimumApplication.getInstance().startReadLocation(readLocationCallback);
		}


		Intent intent = getIntent();

		boolean loadFromStatic = false;
		Bundle data = intent.getExtras();
		if (data != null)
		{
			loadFromStatic = data.getBoolean(SediIntent.EXTRA_LOAD_FROM_STATIC, false);
			boolean resultToStatic = data.getBoolean(SediIntent.EXTRA_RESULT_TO_STATIC, false);

			if (resultToStatic)
			{
				intentRequestCode = data.getInt(SediIntent.EXTRA_REQUEST_CODE);
			}
		}

		setContentView(R.layout.fragment_menu);
		listView = (ListView) findViewById(R.id.menu_list);
		loader = findViewById(R.id.menu_loader);

		// inizializza l'adapter:
		initAdapter();

		// fai partire il load sedi
		loader.setVisibility(View.VISIBLE);
		if (loadFromStatic)
		{
			// The adapter starts empty here, and the static list replaces posts directly instead
			// of going through the server load.
			adapter.clear();
			posts = sedi;
			postsLoaded = true;
			populateAdapter();
		}
		else
		{
			startLoadSedi();
		}
	}

	private void populateAdapter()
	{
		// Whichever of the two callbacks arrives second does the filling.
		if (postsLoaded && locationRetrieved)
		{
			// Sorting by name fixes the row order. The map returned by distanceSorter.sort is then
			// read in toMap as each sede's distance.
			Collections.sort(posts, Post.COMPARE_BY_NAME);
			DistanceSorter distanceSorter = new DistanceSorter(location);
			HashMap<PostSede, Float> sedeFloatHashMap = distanceSorter.sort(posts);

			for (PostSede entry : posts)
			{
				TagHashMap<PostSede> itemMap = toMap(entry, sedeFloatHashMap, distanceSorter);
				adapter.add(itemMap);
			}

			// The notify and the loader hide are posted to the UI thread, whichever thread
			// delivered the last callback.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.notifyDataSetChanged();
					loader.setVisibility(View.GONE);
				}
			});
		}
	}

	private void initAdapter()
	{
		listView.setClickable(true);
		// Taps are handled by the adapter's click listener below, which finishes on the first tap.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Note: the data type and view ID lists (the last two arguments to the
		// constructor) need to be in the exact same order.
		adapter = new SectionedListAdapter<>(
				this, R.layout.menu_list_item, new String[]{"title", "subtitle", "footer", "badge"},
				new int[]{R.id.menu_list_item_title, R.id.menu_list_item_subtitle, R.id.menu_list_item_footer, R.id.menu_list_item_badge});

		// Note: when displaying images, you need to explicitly tell the adapter
		// which fields to use images for.

		adapter.useImages(
				new String[]{"play", "pause"},
				new int[]{R.id.menu_list_item_play, R.id.menu_list_item_pause},
				true);

		adapter.useImages(
				new String[]{"image_url"},
				new int[]{R.id.menu_list_item_image},
				OptimumProxy.getInstance().getImageLoader());

		// allow state list to change the color of its resource
		adapter.setImageTints(MapUtils.asMap(MapUtils.entry("icon_res", getResources().getColorStateList(R.color.menu_list_item_icon_color_selector))));

		// enable different layouts depending on the entry type:
		adapter.setLayoutMap(
				"type",
				MapUtils.asMap(
						MapUtils.entry(MenuType.SPACER.toValue(), R.layout.menu_list_item_spacer),
						MapUtils.entry(MenuType.CREDITS.toValue(), R.layout.menu_list_item_credits))
		);

		// hide the views whose value is null
		adapter.hideOnNullValues(new String[]{"subtitle", "icon_res", "image_url", "full_bottom_row", "partial_bottom_row", "footer", "badge", "play", "pause"},
			new int[]{R.id.menu_list_item_subtitle, R.id.menu_list_item_icon, R.id.menu_list_item_image, R.id.menu_list_item_full_bottom_row, R.id.menu_list_item_partial_bottom_row, R.id.menu_list_item_footer, R.id.menu_list_item_badge, R.id.menu_list_item_play, R.id.menu_list_item_pause});

		final SediListActivity activity = this;

		// Each row carries its PostSede as a tag, so the click gets the object itself, not just
		// its position.
		adapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener<PostSede>()
		{
			@Override
			public void onClick(ViewGroup list, View view, TagHashMap<PostSede> entry, int position)
			{
				PostSede sede = entry.getTag();

				if (activity.intentRequestCode != null)
				{
					// The whole object is handed to the application under the caller's request
					// code, in addition to the id in the result intent.
					OptimumApplication.getInstance().pushActivityResult(activity.intentRequestCode, sede);
				}

				Intent returnIntent = new Intent();
				// The caller receives only the id in the intent, under resultIdKey.
				returnIntent.putExtra(activity.resultIdKey, sede.getId());
				activity.setResult(RESULT_OK, returnIntent);
				activity.finish();

			}
		});

		listView.setAdapter(adapter);
	}

	protected Class<? extends PostSede> getPostClass(){
		return PostSede.class;
	}

    protected OptimumProxy.JsonArrayResultCallback buildLoadSediCallback(){
        final SediListActivity activity = this;

        return new OptimumProxy.JsonArrayResultCallback()
        {
            @Override
            public void call(JSONArray data)
            {
                activity.adapter.clear();
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jsonEntry = data.optJSONObject(i);
                    if (jsonEntry != null)
                    {
                        // getPostClass lets a subclass build its own PostSede subtype. Entries
                        // that are not JSON objects are skipped.
                        PostSede p = Post.create(jsonEntry, getPostClass());
                        activity.posts.add(p);
                    }
                }
                // The adapter is cleared, but entries are appended to posts, which starts empty.
                activity.postsLoaded = true;
                activity.populateAdapter();
            }
        };
    }

	protected void startLoadSedi(){
        // Sent as a request parameter with the value "undefined".
        HashMap<String, String> params = MapUtils.asMap(new MapUtils.Entry<String, String>("is_cancelled", "undefined"));
        OptimumProxy.getInstance().startLoadSedi(
                SediListActivity.this,
                params,
                false,
                buildLoadSediCallback()
        );
    }

	private TagHashMap<PostSede> toMap(PostSede s, HashMap<PostSede, Float> distanceMap, DistanceSorter distanceSorter)
	{
		TagHashMap<PostSede> map = new TagHashMap<PostSede>();
		map.setTag(s);
		map.put("title", s.getHeaderTitle());
		map.put("subtitle", s.getHeaderSubtitle());
		// An empty distance map sets footer to null, which hideOnNullValues hides. A sede with no
		// entry or a negative distance gets "", which keeps the footer shown but blank. Otherwise
		// the footer gets the km string.
		if (distanceMap.size() > 0) {
			if (distanceMap.get(s) != null && distanceMap.get(s) >= 0) {
				map.put("footer", distanceSorter.toKmString(distanceMap.get(s)));
			} else {
				map.put("footer", "");
			}
		} else {
			map.put("footer", null);
		}

		// imposta l'immagine solo se ce l'ha:
		String image = null;
		ImageHolder cover = s.getCover();
		if (cover != null)
		{
			image = cover.getUrl("290X290Fcropped.jpg");
		}

		// image_url is added only for a non-empty URL; otherwise the key is left out of the map.
		if (image != null && !image.isEmpty())
		{
			map.put("image_url", image);
		}

		// The null values hide these views through hideOnNullValues. full_bottom_row is "", so it
		// stays visible.
		map.put("partial_bottom_row", null);
		map.put("full_bottom_row", "");
		map.put("badge", null);
		// hide play and pause
		map.put("play", null);
		map.put("pause", null);

		return map;
	}

}
