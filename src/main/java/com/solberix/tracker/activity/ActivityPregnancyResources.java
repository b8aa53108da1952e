/*
 * Downloads a list of pregnancy articles from the host server's pregnancy_faqs endpoint using the
 * user's auth token. It shows their titles in a list, and a tap opens ActivityTopicDetails with
 * that item's body and title. The fetch runs through NetworkRequest, whose reply reaches
 * ResponseHandler as a Message. The handler hides the loading overlay, parses the body on status
 * 200 or 201, and clears netRequest. netRequest and the overlay's visibility together mark an
 * unfinished fetch: onPause cancels and clears the request, the overlay stays visible, and
 * onResume uses that pair to restart. The adapter and handler reach the activity through
 * WeakReferences.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.ttc.activity.ActivityTopicDetails;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pregnancy Resource Tips screen class
 **/
public class ActivityPregnancyResources extends SuperActivity {
	/**
	 * Set when a fetch starts; cleared by the handler on a non-cancelled reply, or in onPause when
	 * the fetch is cancelled.
	 */
	private NetworkRequest netRequest;
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	/**
	 * Visible from the start of a fetch until a non-cancelled reply arrives; onResume treats a
	 * visible overlay as an unfinished fetch.
	 */
	private View loadingView;
	private ListView listView;
	private resourceAdapter adapter;
	/**
	 * Shared with the adapter, which reads it directly, so refilling it and calling
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	private ArrayList<Map<String, String>> resourcesContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pregnancy_resources);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pregnancy_resources_titlebar),
				(v, insets) -> {v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0); return WindowInsetsCompat.CONSUMED;});
		// Created before the first fetch so processResponse and the adapter never see null.
		resourcesContent = new ArrayList<>();

		loadingView = findViewById(R.id.include_loading);
		loadingView.setVisibility(View.GONE);
		// swallow touches while loading
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Resources are fetched on creation; returning from another screen fetches them again
		// only if the earlier fetch was cancelled before it finished.
		fetchPregnancyResources();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		applySkin();
		// On first start, onCreate has already set netRequest, so nothing is fetched twice. After
		// a pause during a fetch, netRequest is null while the overlay is still visible, so the
		// fetch restarts. After a finished reply, the overlay is gone and no fetch happens.
		if(netRequest == null && loadingView.getVisibility() == View.VISIBLE) {
			fetchPregnancyResources();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// A cancelled request is ignored by the handler, and the fetch is restarted on resume.
		if(netRequest != null) {
			netRequest.cancel(true);
			// Clearing the field is what lets onResume detect that this fetch never completed.
			netRequest = null;
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// master layout
		findViewById(R.id.root).setBackgroundColor(
				SkinHelper.getPageBackgroundColor(this));

		// button and textview title bar
		setBackgroundById(R.id.layout_pregnancy_resources_titlebar);
		setBackgroundById(R.id.button_pregnancy_resources_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void backClick(View view) {
		onBackPressed();
	}
	
	private void populateList() {
		// The list view and adapter are created on the first populate; later calls only notify,
		// because the adapter reads resourcesContent live.
		if(listView == null) {
			listView = (ListView) findViewById(R.id.listview_pregnancy_resources);
		}

		if(adapter == null) {
			adapter = new resourceAdapter(this);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private static class resourceAdapter extends BaseAdapter {
		private final WeakReference<ActivityPregnancyResources> parentWeakReference;

		public resourceAdapter(ActivityPregnancyResources parent) {
			parentWeakReference = new WeakReference<>(parent);
		}

		@Override
		public int getCount() {
			return parentWeakReference.get().resourcesContent.size();
		}

		@Override
		public Object getItem(int position) {
			return parentWeakReference.get().resourcesContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ActivityPregnancyResources parentActivity = parentWeakReference.get();
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parentActivity);
				convertView = inflater.inflate(R.layout.list_item_date, null);
				convertView.setBackgroundResource(R.drawable.bg_selector);
			}

			// Recycled rows get a fresh tag and listener on every bind, so a tap opens the item
			// currently shown rather than the one the row first held.
			convertView.setTag(Integer.valueOf(position));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds an Integer; it is read back through its string form.
					int pos = Integer.valueOf(v.getTag().toString());
					parentActivity.loadResource(pos);
				}
			});

			Map<String, String> info = (Map<String, String>) getItem(position);
			if (info != null) {
				String title =  info.get("title");
				TextView tv = (TextView) convertView.findViewById(R.id.textview_date);
				tv.setText(title);
				// setTextSize with a plain number uses sp units.
				tv.setTextSize(16);
				tv.setTypeface(Typeface.DEFAULT);
			}

			return convertView;
		}
	}

	private void fetchPregnancyResources() {
		loadingView.setVisibility(View.VISIBLE);

		// The URL is the host, the endpoint path and the auth token joined by concatenation.
		String url = CommonUtils.getHostServer() + "api/v2/pregnancy_faqs.json?token=" + UserAccountEngine.getAuthToken();
		DisplayLogger.instance().debugLog(true, "ActivityPregnancyResources", "fetchPregnancyResources->");

		netRequest = new NetworkRequest(responseHandler);
		netRequest.execute(new GeneralHttpClient(url, null, "GET", "fetchPregnancyResources"));
	}

	/**
	 * Expects a JSON array whose elements each wrap their fields in a cms_article object,
	 * converted to a string map; null maps are skipped. The array is parsed before clear(), so a
	 * body that is not a JSON array throws first and leaves the earlier list in place.
	 */
	private void processResponse(String response) {
		try {
			DisplayLogger.instance().debugLog(true, "ActivityPregnancyResources", "processResponse->"+response);
			JSONArray resources = new JSONArray(response);
			int len = resources.length();
			resourcesContent.clear();
			for(int i=0; i<len; i++) {
				JSONObject obj = resources.optJSONObject(i);
				JSONObject innerObj = obj.optJSONObject("cms_article");
				Map<String, String> resourceData = SocialUtility.getMapOfJSonInStringKeys(innerObj);
				if(resourceData != null) {
					resourcesContent.add(resourceData);
				}
			}
			// Runs even when no items were added, so an empty reply empties the list.
			populateList();
		} catch (JSONException ignore) {
		}
	}

	private void loadResource(int position) {
		Intent i = new Intent(this, ActivityTopicDetails.class);
		Map<String, String> info = resourcesContent.get(position);
		if(info != null) {
			i.putExtra("topic_detail", info.get("body"));
			i.putExtra("topic_title", info.get("title"));
		}
		startActivity(i);
	}

	private static class ResponseHandler extends Handler {
		private final WeakReference<ActivityPregnancyResources> parentRef;

		public ResponseHandler(ActivityPregnancyResources parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Cancelled replies are ignored, leaving the overlay visible; onPause has already
			// cleared netRequest, so onResume will fetch again.
			if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				ActivityPregnancyResources parent = parentRef.get();
				parent.loadingView.setVisibility(View.GONE);

				// The reply map carries the HTTP status under http_status and the body under
				// input_stream.
				Map<String, String> response = (Map<String, String>) msg.obj;
				int status = Integer.valueOf(response.get("http_status"));
				DisplayLogger.instance().debugLog(true, "ActivityPregnancyResources",
						"get resources result->"+status);
				// On any other status the overlay is already hidden and netRequest is cleared, so
				// no retry happens on resume; for example, a 500 leaves the list as it was.
				if(status == 200 || status == 201) {
					parent.processResponse(response.get("input_stream"));
				}
				parent.netRequest = null;
			}
		}
	}

}
