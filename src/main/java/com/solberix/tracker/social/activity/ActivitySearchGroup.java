/*
 * Runs a text search in one group and lists the results as plain strings. The parcelled group sets
 * the title, and each search tap sends the typed text with the group's id. The "items" list of the
 * reply refills the adapter, and pausing cancels the latest request.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Searches the posts, answers and comments of the group in "selected_group" for the words typed.
 */
public class ActivitySearchGroup extends SuperActivity {

	private SocialGroup group;
	private ArrayAdapter<String> adapter;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group);
		group = getIntent().getParcelableExtra("selected_group");
		if (group != null) {
			((TextView) findViewById(R.id.textview_search_group_title)).setText(group.getName());
		}
		// The list starts empty; each successful search clears it and refills it.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.listview_search_group)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (request != null) {
			request.cancel(true);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_search_group_titlebar);
		setBackgroundById(R.id.button_search_group_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void searchClick(View v) {
		String text = ((EditText) findViewById(R.id.edittext_search_group)).getText().toString();
		// The group's id is read at each tap, so a "selected_group" extra is needed before any
		// search.
		request = SocialWebServiceManager.getRelatedPostsWithText(text, group.getUniqueID(), 1, new SocialWebServiceManagerCallback() {
			@Override
			public void requestComplete(Object obj, String reqType) {
				// Cleared first so results of an earlier search do not stay under the new ones.
				adapter.clear();
				// A post shows getPostStringByPostType(), and an answer or a comment shows its
				// content; items of any other type are skipped.
				for (Object item : (ArrayList<Object>) ((Map<Object, Object>) obj).get("items")) {
					if (item instanceof SocialPost) {
						adapter.add(((SocialPost) item).getPostStringByPostType());
					} else if (item instanceof SocialAnswer) {
						adapter.add(((SocialAnswer) item).getContent());
					} else if (item instanceof SocialComment) {
						adapter.add(((SocialComment) item).getContent());
					}
				}
			}

			// A failed search leaves the earlier results in place.
			@Override
			public void requestFailed(Object obj, String reqType) {
			}
		});
	}
}
