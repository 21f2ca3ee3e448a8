/*
 * Shows a submenu in a MenuFragment whose root entry is parsed from the JSON string in the
 * SecondaryMenuIntent.EXTRA_JSON extra. The title comes from EXTRA_TITLE when that is non-empty.
 * The up arrow finishes the activity. An empty or malformed JSON string still adds the fragment,
 * just without a root.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.SecondaryMenuIntent;
import com.pelsavik.optimum.android.fragment.MenuFragment;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryMenuActivity extends AppCompatActivity
{
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Up simply finishes this activity, returning to whichever one launched it.
				finish();
				retValue = true;
				break;
			}

			default:
			{
				retValue = super.onOptionsItemSelected(item);
				break;
			}
		}

		return retValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		final MenuFragment fragment = new MenuFragment();
		// check intent if passed a JSON with the whole menu structure
		Intent data = getIntent();

		// Both extras are read through getExtras() without a null check, so the intent must carry
		// extras.
		String title = data.getExtras().getString(Intent.EXTRA_TITLE, "");
		if (!title.isEmpty()){
			setTitle(title);
		}

		String json = data.getExtras().getString(SecondaryMenuIntent.EXTRA_JSON, "");

		if (!json.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// The root is set before the fragment is committed, so it is in place before the
				// fragment builds its views.
				fragment.setRoot(new MenuEntry(jsonObject));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.replace(R.id.fragment_container, fragment);
		// commit is asynchronous; the fragment is attached after onCreate returns.
		transaction.commit();

	}
}
