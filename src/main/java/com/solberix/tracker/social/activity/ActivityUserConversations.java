package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;

/**
 * The member's replies.
 */
public class ActivityUserConversations extends SuperActivity {

	private ArrayAdapter<String> adapter;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_conversations);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.listview_user_conversations)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		if (UserAccountEngine.userInfo != null) {
			request = SocialWebServiceManager.fetchConversationsForUserID(UserAccountEngine.userInfo.getUniqueID(), new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					adapter.clear();
					for (SocialConversation item : (ArrayList<SocialConversation>) obj) {
						adapter.add(item.getContent());
					}
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (request != null) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.add(request);
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_user_conversations_titlebar);
		setBackgroundById(R.id.button_user_conversations_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
