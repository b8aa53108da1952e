package com.solberix.tracker.social.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The Chats tab of ActivitySocial: the feed of the conversations she takes part in.
 */
public class FragmentChats extends Fragment {

	private ArrayAdapter<String> adapter;
	private PerformNetworkRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chats, container, false);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) view.findViewById(R.id.listview_chats)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		request = SocialWebServiceManager.fetchChatsFeedWithMaxDate(null, new SocialWebServiceManagerCallback() {
			@Override
			public void requestComplete(Object obj, String reqType) {
				adapter.clear();
				for (SocialFeed feed : (ArrayList<SocialFeed>) ((Map<Object, Object>) obj).get("feedsArray")) {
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
}
