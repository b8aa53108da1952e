package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Picks an item of the member's following feed to link in a new comment. The chosen SocialFeed goes
 * back as "feed_linked" with result code 1003.
 */
public class ActivityAddLinkToPost extends SuperActivity {

	private ArrayList<SocialFeed> feeds = new ArrayList<SocialFeed>();
	private ArrayAdapter<String> adapter;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_link_to_post);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.listview_add_link_to_post);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("feed_linked", feeds.get(position));
				setResult(1003, intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		request = SocialWebServiceManager.fetchFollowingFeedWithDate(null, new SocialWebServiceManagerCallback() {
			@Override
			public void requestComplete(Object obj, String reqType) {
				feeds = (ArrayList<SocialFeed>) ((Map<Object, Object>) obj).get("feedsArray");
				adapter.clear();
				for (SocialFeed feed : feeds) {
					adapter.add(feed.getFeedStringWithFeedType());
				}
			}

			@Override
			public void requestFailed(Object obj, String reqType) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
		requests.add(request);
		SocialWebServiceManager.cancelNetworkRequest(requests);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_add_link_to_post_titlebar);
		setBackgroundById(R.id.button_add_link_to_post_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
