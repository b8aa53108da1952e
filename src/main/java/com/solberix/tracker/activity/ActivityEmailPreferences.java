/*
 * Shows the user's email campaigns as a checkmark list and lets a tap subscribe to or unsubscribe
 * from one through the server. onCreate sends a GET for the list. RequestHandler receives each
 * finished request as a Message and passes the body and request name to processResponse for status
 * 200 or 201. processResponse either rebuilds campaignList or copies one campaign's subscribed
 * flag from the server reply, then refreshes the adapter. The adapter reads titles and flags from
 * campaignList by position, and a row tap picks subscribe or unsubscribe from the current flag.
 * networkRequestsMap tracks toggle requests until their reply arrives.
 */
package com.solberix.tracker.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEmailPreferences extends SuperActivity {
	/**
	 * Shown whenever a request starts and hidden when a 2xx reply is processed or a non-2xx reply
	 * arrives; a cancelled request leaves it as it was.
	 */
	private View loadingView;

	/**
	 * Holds the list request while it runs; processResponse sets it to null once the list reply
	 * arrives.
	 */
	private NetworkRequest campaignRequest;
	/**
	 * Keys are "<campaignID>_<requestName>", so subscribing campaign 7 is stored as
	 * "7_subscribeItem". processResponse removes the entry using the id from the server reply.
	 */
	private Map<String, NetworkRequest> networkRequestsMap;
	/**
	 * The handler keeps only a weak reference to this activity, so replies that arrive after the
	 * activity has been collected are dropped.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);

	private ListView listView;
	private emailPreferencesAdapter adapter;
	/**
	 * Each entry is the inner "email_campaign" object, and its index is the row position the
	 * adapter uses.
	 */
	private ArrayList<JSONObject> campaignList;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_preferences);
        // pad the title bar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_email_preferences_titlebar),
                (view, insets) -> {
                    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });

		loadingView = findViewById(R.id.include_email_pref_loading);
		// Starts hidden; getCampaign makes it visible as soon as onCreate calls it.
		loadingView.setVisibility(View.INVISIBLE);
		campaignList = new ArrayList<>();
		networkRequestsMap = new HashMap<>();

		listView = (ListView) findViewById(R.id.listview_email_preferences);

		getCampaign();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		this.findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_email_preferences_titlebar);
		setBackgroundById(R.id.button_email_preferences_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		removeRequests();
		super.onBackPressed();
	}


	public void backClick(View view) {
		removeRequests();
		finish();
	}

	public void removeRequests() {
		// Only drops the map entries; nothing is called on the requests themselves.
		if (networkRequestsMap.size() > 0) {
			networkRequestsMap.clear();
		}
	}

	/**
	 * Sets the flag on every entry whose "id" matches; optInt yields 0 for an entry with no id.
	 */
	private void updateCampaign(int campaignID, boolean subscribed){
		for (JSONObject jsonObject : campaignList) {
			if (jsonObject.optInt("id") == campaignID) {
				try {
					jsonObject.put("subscribed", subscribed);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private boolean isSubscribed(int index) {
		// optBoolean gives false when the key is missing, so such a campaign shows unchecked and a
		// tap subscribes.
		boolean result = campaignList.get(index).optBoolean("subscribed");
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "isSubscribed->" + result);
		return result;
	}


	private int getCampaignID(int index){
		int result = campaignList.get(index).optInt("id");
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaignID result->" + result);
		return result;
	}

	private String getCampaignTitle(int index){
		String result = campaignList.get(index).optString("title");
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaignTitle result->" + result);
		return result;
	}

	private void getCampaign(){
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCampaign");
		try {
			loadingView.setVisibility(View.VISIBLE);
			// The auth token is sent as a query parameter.
			String url = CommonUtils.getHostServer() + "api/v2/email_campaigns/preferences.json?token=" + UserAccountEngine.getAuthToken();
			campaignRequest = new NetworkRequest(requestHandler);
			// The last argument is the name that comes back as request_name and chooses the branch
			// in processResponse.
			campaignRequest.execute(new GeneralHttpClient(url, null, "GET", "getCampaign"));
		} catch (Exception e) {
			// If building or starting the request throws, the loading view made visible above
			// stays visible.
			e.printStackTrace();
		}
	}


	private void subscribeItem(int position){
		int campaignID = getCampaignID(position);
		try {
			loadingView.setVisibility(View.VISIBLE);
			// For campaign id 12 the path becomes
			// "api/v2/email_campaigns/12/subscribe.json?token=…".
			String url =  CommonUtils.getHostServer() + String.format("api/v2/email_campaigns/%d/subscribe.json?token=%s", campaignID, UserAccountEngine.getAuthToken());
			NetworkRequest request = new NetworkRequest(requestHandler);
			request.execute(new GeneralHttpClient(url, null, "POST", "subscribeItem"));
			// Must match the key processResponse rebuilds from the reply's id and request name, or
			// the entry is never removed.
			String keyStr = campaignID +"_subscribeItem";
			networkRequestsMap.put(keyStr, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unsubscribeItem(int position){
		int campaignID = getCampaignID(position);
		try {
			loadingView.setVisibility(View.VISIBLE);
			String url =  CommonUtils.getHostServer() + String.format("api/v2/email_campaigns/%d/unsubscribe.json?token=%s", campaignID, UserAccountEngine.getAuthToken());
			NetworkRequest request = new NetworkRequest(requestHandler);
			request.execute(new GeneralHttpClient(url, null, "POST", "unsubscribeItem"));
			String keyStr = campaignID +"_unsubscribeItem";
			networkRequestsMap.put(keyStr, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reached only from RequestHandler for status 200 or 201; a request name matching neither
	 * branch only hides the loading view.
	 */
	private void processResponse(Object obj, String requestType) {
		loadingView.setVisibility(View.INVISIBLE);
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse:line->" + obj);
		DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse:requestType->" + requestType);

		int campaignID;
		boolean subscribed;

		if (requestType.equalsIgnoreCase("getCampaign")) {
			campaignRequest = null;
			try {
				JSONArray objJSON = new JSONArray(obj.toString());
				// Cleared before refilling, so a repeated load replaces the list instead of
				// appending to it.
				campaignList.clear();
				for (int i = 0; i < objJSON.length(); i++) {
					JSONObject temp = objJSON.optJSONObject(i);
					temp = temp.optJSONObject("email_campaign");
					campaignList.add(temp);
				}
				DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "processResponse: campaignList->" + campaignList);

				// The first load creates and attaches the adapter; later loads only refresh it.
				if (adapter == null) {
					adapter = new emailPreferencesAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType.equalsIgnoreCase("unsubscribeItem") || requestType.equalsIgnoreCase("subscribeItem")){
			try {
				// The reply carries the server's state for the campaign, so the checkmark follows
				// the server, not the tap.
				JSONObject objJSON = new JSONObject(obj.toString()).optJSONObject("email_campaign");
				campaignID = objJSON.optInt("id");
				subscribed = objJSON.optBoolean("subscribed");
				String keyStr = campaignID +"_" + requestType;
				networkRequestsMap.remove(keyStr);
				updateCampaign(campaignID, subscribed);
				// The adapter exists here because toggles start only from rows it has already
				// shown.
				adapter.notifyDataSetChanged();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private static class RequestHandler extends  Handler {
		WeakReference<ActivityEmailPreferences> parentWeakRef;

		public RequestHandler(ActivityEmailPreferences classWeakRef) {
			super();
			parentWeakRef = new WeakReference<>(classWeakRef);

		}

		@Override
		public void handleMessage(Message msg) {
			// Cancelled or null messages return early and leave the loading view unchanged.
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}

			ActivityEmailPreferences parentRef = parentWeakRef.get();
			Map<String, Object> results = (Map<String, Object>)msg.obj;
			int httpStatus = Integer.valueOf(results.get("http_status").toString());
			String requestType = String.valueOf(results.get("request_name"));
			DisplayLogger.instance().debugLog(true, "ActivitySettings", "sendEmailHandler result->" + httpStatus );

			// Only 200 and 201 reach processResponse; other statuses only hide the loading view.
			if ( httpStatus == 200 || httpStatus == 201) {

				Object result = results.get("input_stream");
				// When the activity has been collected the reply is discarded.
				if (parentRef != null) {
					parentRef.processResponse(result, requestType);
				}

			} else if (parentRef != null) {
				parentRef.loadingView.setVisibility(View.INVISIBLE);
			}
		}
	}


	// ListAdapter
	private class emailPreferencesAdapter extends BaseAdapter {

		public emailPreferencesAdapter() {
			super();
		}

		@Override
		public int getCount() {
			DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getCount: campaignList size->" + campaignList.size());
			return campaignList.size();
		}

		@Override
		public Object getItem(int position) {
			// The rows do not use getItem or getItemId; getView reads campaignList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			LayoutInflater inflater = LayoutInflater.from(ActivityEmailPreferences.this);

			// The click listener is attached only once for each newly inflated view, and it reads
			// the row index from the tag at click time, so a recycled view acts on the row it now
			// shows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_generic_checkmark, null);
				convertView.setBackgroundColor(Color.WHITE); // Set default background color
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int index = Integer.valueOf(view.getTag().toString());
						if (isSubscribed(index)) {
							unsubscribeItem(index);
						} else {
							subscribeItem(index);
						}
					}
				});
			}
			DisplayLogger.instance().debugLog(true, "ActivityEmailPreferences", "getView: position->" + position);
			TextView txtName = (TextView) convertView.findViewById(R.id.textview_generic_name_bold);
			// get strings
			String name = getCampaignTitle(position);
			txtName.setText(name);
			txtName.setTypeface(null, Typeface.NORMAL);

			ImageView imgSelect = (ImageView) convertView.findViewById(R.id.imageview_selected_item);
			if (isSubscribed(position)) {
				imgSelect.setVisibility(View.VISIBLE);
			} else {
				imgSelect.setVisibility(View.INVISIBLE);
			}
			// The tag is reset on every bind so the shared click listener sees the current
			// position.
			convertView.setTag(position);
			return convertView;
		}
	}
}
