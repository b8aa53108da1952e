/*
 * Reuses ActivitySocialList to load the following feed and turns a tap on a row into the screen's
 * answer. The tapped SocialFeed is returned and the screen closes. This subclass supplies the
 * title, the request and the way to pull the list out of the reply map.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Picks an item of the member's following feed to link in a new comment. The chosen SocialFeed goes
 * back as "feed_linked" with result code 1003.
 */
public class ActivityAddLinkToPost extends ActivitySocialList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ListView) findViewById(R.id.listview_social_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Each row must hold a SocialFeed for this cast to succeed.
				intent.putExtra("feed_linked", (SocialFeed) items.get(position));
				setResult(1003, intent);
				finish();
			}
		});
	}

	@Override
	protected int getTitleId() {
		return R.string.ui_add_link;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback);
	}

	@Override
	protected ArrayList<?> getItems(Object reply) {
		// The reply is a map; only its "feedsArray" list is shown.
		return (ArrayList<?>) ((Map<Object, Object>) reply).get("feedsArray");
	}
}
