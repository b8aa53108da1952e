/*
 * Lets the user choose which age groups the social feed filters by and saves the choice to the
 * server. The selection is kept as index strings in ageFilterValue, seeded from the shared
 * UserAccountEngine.userInfo profile in onCreate. Each onResume redraws one row per age label with
 * a check mark for selected indices, and tapping a row toggles it while at least one stays
 * selected. Done sends the comma-joined indices; on success the returned profile replaces the
 * shared one and the screen closes.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityAgeFilter extends SuperActivity {

	/**
	 * Row labels from SocialUtility.ageFiltersValues(); a label's index in this list is the value
	 * stored when it is selected.
	 */
	private ArrayList<String> agesList;
	/**
	 * Selected age groups as index strings such as "0" or "2"; each item must parse as an integer
	 * because isAgeFilterSaved converts every one.
	 */
	private ArrayList<String> ageFilterValue;

	private View loadingView;
	private Map<String, PerformNetworkRequest> requestsPerformed;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agefilter);

		
		ageFilterValue = new ArrayList<String>();
		// Starts from the saved profile's filter; with none saved, indices 0 to 3 start selected.
		// The list is non-empty either way, which saveValuesInMap relies on.
		if (UserAccountEngine.userInfo.getAgeFilter() != null
				&& UserAccountEngine.userInfo.getAgeFilter().size() > 0) {
			Log.d("onCreate", "userInfo.getAgeFilter()->"
					+ UserAccountEngine.userInfo.getAgeFilter());
			ageFilterValue.addAll(UserAccountEngine.userInfo.getAgeFilter());
			Log.d("onCreate", "ageFilterValue->" + ageFilterValue);
		}else {
			ageFilterValue.add("0");
			ageFilterValue.add("1");
			ageFilterValue.add("2");
			ageFilterValue.add("3");
			Log.d("onCreate", "ageFilterValue->" + ageFilterValue);
		}
		agesList = new ArrayList<String>();
		agesList.addAll(SocialUtility.ageFiltersValues());

		requestsPerformed = new HashMap<String, PerformNetworkRequest>();

		loadingView = findViewById(R.id.layout_loading);
		// Swallow touches while the loading overlay is shown
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();

		// Rows are rebuilt on every resume so the check marks match ageFilterValue.
		iterateProfileRows();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	protected void applySkin() {
		super.skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_agefilter_titlebar);

		setBackgroundById(R.id.button_agefilter_back);
		setBackgroundById(R.id.button_agefilter_right_item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View header) {
		onBackPressed();
	}

	public void doneClick(View header) {
		updateUserInfo();
	}

	private void iterateProfileRows() {

		Log.d("ActivityAgeFilter", "iterateProfileRows");

		// / Static part //////
		LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
		LayoutInflater inflaterStatic = getLayoutInflater();

		View separatorViewStatic = null;

		// / Removing all rows
		LinearLayout mainStatic = null;
		// A fresh vertical container replaces whatever the previous pass inflated, so repeated
		// resumes do not stack duplicate rows.
		mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);
		mainStatic.removeAllViews();
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);

		// Inflate static rows
		int count = 0;

		for (String item : agesList) {
			ImageView imageSelected = null;

			View rowViewStatic = (View) inflaterStatic.inflate(
					R.layout.list_age_filter_item, null, true);
			// The tag holds the row index that checkUncheckItem reads back as the age value.
			rowViewStatic.setTag(count);

			rowViewStatic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					checkUncheckItem(v);
				}
			});

			TextView agesLabel = (TextView) (rowViewStatic
					.findViewById(R.id.textview_age_filter_label));
			agesLabel.setText(item);

			mainStatic.addView(rowViewStatic);

			imageSelected = (ImageView) (rowViewStatic
					.findViewById(R.id.selected_age_filter));

			if(isAgeFilterSaved(count)) {
				imageSelected.setVisibility(View.VISIBLE);
			}else {
				imageSelected.setVisibility(View.INVISIBLE);	
			}
			
			// A separator follows each row and the last one is removed after the loop, so three
			// rows give row, line, row, line, row.
			separatorViewStatic = (View) inflaterStatic.inflate(
					R.layout.separator_line_override, null, true);
			mainStatic.addView(separatorViewStatic);

			count++;
		}

		mainStatic.removeView(separatorViewStatic);
	}

	private void checkUncheckItem(View v) {
		int position = 0;
		String positionString = "";
		
		// The tag is the index set in iterateProfileRows, turned into the same string form that
		// ageFilterValue stores.
		position =  Integer.valueOf(v.getTag().toString());
		positionString = position+"";
		
		ImageView imageSelected = (ImageView) (v
				.findViewById(R.id.selected_age_filter));

		if(isAgeFilterSaved(position)){
			
			// The last selected group cannot be cleared; an alert asks for at least one instead,
			// which keeps ageFilterValue non-empty.
			if(ageFilterValue.size() > 1){
				// Removes by string equality, so the position string must match the stored entry
				// exactly.
				ageFilterValue.remove(positionString);
				imageSelected.setVisibility(View.INVISIBLE);	
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ActivityAgeFilter.this);
				String strMessage = getString(R.string.age_filter_select_one);
				alert.setMessage(strMessage);
				alert.setPositiveButton(getString(R.string.button_ok),null);
				AlertDialog dialog = alert.create();
				dialog.show();
			}
		}else {
			ageFilterValue.add(positionString);
			imageSelected.setVisibility(View.VISIBLE);
		}
		
		v.invalidate();
	}

	/**
	 * Sends the selection to the server; on success the response replaces the shared profile and
	 * the screen closes, on failure the overlay is hidden and an alert is shown.
	 */
	private void updateUserInfo() {

		Log.d("ActivityAgeFilter", "updateUserInfo");

		// Check network connection
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			// Show loading view
			loadingView.setVisibility(View.VISIBLE);

			// Define callback for network request
			SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object response, String reqType) {
					// Remove request from pending
					requestsPerformed.remove(reqType);
					// Check request type
					if (reqType
							.equalsIgnoreCase("updateUserWithInfo")) {
						// The returned profile replaces the shared one, so the next onCreate of
						// this screen seeds ageFilterValue from it.
						UserProfile newUserInfo = (UserProfile) response;						
						UserAccountEngine.userInfo = newUserInfo;

						// Remove activity if it's still alive
						if (ActivityAgeFilter.this != null) {
							loadingView.setVisibility(View.INVISIBLE);
							onBackPressed();
						}
					}

				}

				// Network request error
				@Override
				public void requestFailed(Object response, String reqType) {
					// Remove request
					requestsPerformed.remove(reqType);
					if (reqType
							.equalsIgnoreCase("updateUserWithInfo")) {
						// stop loading progress bar on screen
						if (ActivityAgeFilter.this != null) {
							loadingView.setVisibility(View.INVISIBLE);

							// Show dialog
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ActivityAgeFilter.this);
							String strMessage = getString(R.string.activity_backup_custom_dialog_there_was);
							alert.setMessage(strMessage);
							alert.setPositiveButton(
									getString(R.string.button_ok), null);
							AlertDialog dialog = alert.create();
							dialog.show();
						}

					}
				}
			};

			// Request update
			PerformNetworkRequest request = SocialWebServiceManager
					.updateUserWithInfo(saveValuesInMap(), callback);
			// Stored under the same key the callbacks remove, so onPause cancels it only while it
			// is still in flight.
			requestsPerformed.put(
					"updateUserWithInfo",
					request);

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String strTitle = getString(R.string.no_internet_text);
			alert.setMessage(strTitle);
			alert.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog dialog = alert.create();
			dialog.show();

		}


	}

	/**
	 * Joins the selection with commas and cuts the trailing one: ["0", "2"] builds "0,2," and
	 * sends "0,2" under "ageFilter". An empty list would give substring an end index of -1, so the
	 * list must hold at least one item.
	 */
	private Map<String, String> saveValuesInMap() {
		Map<String, String> dataToSend = new HashMap<String, String>();
		String val = "";
		for (String item : ageFilterValue) {
			val = val + item + ",";
		}
		val = val.substring(0, val.length() - 1);

		dataToSend.put("ageFilter", val);

		return dataToSend;
	}

	/**
	 * Compares by integer value, so position 2 matches a stored "2"; a null or empty list means no
	 * row is selected.
	 */
	private boolean isAgeFilterSaved(int position) {
		boolean isSaved = false;
		
		if(ageFilterValue != null && ageFilterValue.size() > 0) {
			
			Log.d("isAgeFilterSaved", "isSaved->"+isSaved);
			for (String item : ageFilterValue) {
				if (position ==  Integer.valueOf(item)) {
					isSaved = true;
					break;
				}
			}
		}
		return isSaved;
	}
}
