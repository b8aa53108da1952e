/*
 * Shows a community feed as a list that is fetched again on every resume. The reply's feed entries
 * are kept in feeds and shown as text rows in the same order. A tap on a tip entry opens
 * ActivityTip. Subclasses change only the fetch.
 */
package com.solberix.tracker.social.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The Following tab of ActivitySocial: the feed of the members and posts she follows. A tip opens
 * in ActivityTip. FragmentChats shows the chats feed the same way.
 */
public class FragmentFeed extends Fragment {

	/**
	 * Is replaced by the reply's list and rebuilt into the adapter in one pass, so list positions
	 * match feed indexes.
	 */
	private ArrayList<SocialFeed> feeds = new ArrayList<SocialFeed>();
	private ArrayAdapter<String> adapter;
	private PerformNetworkRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feed, container, false);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) view.findViewById(R.id.listview_feed);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SocialFeed feed = feeds.get(position);
				// Only tip entries react to a tap. A tap on any other content type does nothing.
				if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE) {
					Intent intent = new Intent(getActivity(), ActivityTip.class);
					intent.putExtra("selected_tip_feed", feed);
					startActivity(intent);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike ActivitySocialList, this fetches with no login check. It runs on each resume, so
		// returning to the tab reloads the feed.
		request = fetch(new SocialWebServiceManagerCallback() {
			@Override
			public void requestComplete(Object obj, String reqType) {
				// The reply is a map whose "feedsArray" entry holds the feed list.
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

	/**
	 * FragmentChats overrides only this method and shares the rest of the flow.
	 */
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume always assigns request before onPause can run, so it is set here.
		request.cancel(true);
	}
}
