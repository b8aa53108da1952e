/*
 * Lists the logged-in member's community items on a base screen whose subclasses supply only a
 * title string and a fetch call. onCreate sets the title and attaches an empty string adapter.
 * Each onResume starts a fresh fetch when a member is logged in, and the callback turns the reply
 * into items and refills the rows. onPause cancels the last request.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;

/**
 * A list of the logged-in member's community items, fetched each time the screen shows: the
 * screens behind the profile's rows (posts, replies, followings, followers, blocked members) and
 * the feed a link is picked from.
 */
public abstract class ActivitySocialList extends SuperActivity {

	/**
	 * Holds the items from the latest reply. The rows are rebuilt from it in the same order, so
	 * row i shows item i.
	 */
	protected ArrayList<?> items = new ArrayList<Object>();
	private ArrayAdapter<String> adapter;
	/**
	 * Stays null when onResume never fetched, for example while no member is logged in.
	 */
	private PerformNetworkRequest request;

	protected abstract int getTitleId();

	/**
	 * Returns the started request so onPause can cancel it. The callback runs when the reply
	 * arrives.
	 */
	protected abstract PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback);

	/** The items of the reply; most replies are the list itself. */
	protected ArrayList<?> getItems(Object reply) {
		return (ArrayList<?>) reply;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_list);
		((TextView) findViewById(R.id.textview_social_list_title)).setText(getTitleId());
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.listview_social_list)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Subclass fetches read UserAccountEngine.userInfo.getUniqueID(), so no fetch is started
		// while no member is logged in.
		if (UserAccountEngine.userInfo != null) {
			request = fetch(new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					items = getItems(obj);
					// Clears the old rows first, so a repeated resume replaces the list instead of
					// adding to it.
					adapter.clear();
					for (Object item : items) {
						adapter.add(getText(item));
					}
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
				}
			});
		}
	}

	/**
	 * Picks the row text by the item's type: a post, a conversation, a feed entry, or otherwise a
	 * member profile.
	 */
	private static String getText(Object item) {
		if (item instanceof SocialPost) {
			return ((SocialPost) item).getPostStringByPostType();
		} else if (item instanceof SocialConversation) {
			return ((SocialConversation) item).getContent();
		} else if (item instanceof SocialFeed) {
			return ((SocialFeed) item).getFeedStringWithFeedType();
		}
		// Any item that is none of the three types above must be a SocialUserProfile.
		return ((SocialUserProfile) item).getDisplayName();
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
		setBackgroundById(R.id.layout_social_list_titlebar);
		setBackgroundById(R.id.button_social_list_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
