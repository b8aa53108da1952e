/*
 * Shows the state of a partner data-sharing link and lets the user choose which kinds of data are
 * shared. Each onResume, and each user-state broadcast, runs showUI. It rebuilds the selection
 * flags from the stored comma-separated list, switches between the pending and approved panels,
 * and refreshes the check-mark rows. Back sends a changed list to the server, while resend and
 * disable issue their own requests. All three are tracked in requestsPerformed and answered
 * through RequestHandler, which routes each reply to processCorrectResponse or
 * processErrorResponse; onPause cancels whatever is still in flight.
 */
package com.solberix.tracker.partner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataSharing details: shows the pending or active sharing and lets the user
 * edit the shared data types.
 * 
 */
public class ActivityDataShareDetails extends SuperActivity {
	private LinearLayout container;
	private ArrayList<String> dataOptions;
	/**
	 * One flag per entry of dataOptions, in the same order; rebuilt by parseSelectedDataType and
	 * flipped by row taps.
	 */
	private boolean[] selectedOptionsIndexes;
	private View loadingView;
	private TextView loadingTextView;
	/**
	 * Open network requests keyed by request name, so onPause can cancel them and the handler can
	 * drop each one once it is answered.
	 */
	private Map<String, NetworkRequest> requestsPerformed;
	/**
	 * The list sent to the server, held until the reply succeeds and only then copied into the
	 * user info.
	 */
	private String pendingDataTypes;
	/**
	 * Holds the activity only weakly, so a late reply after the screen is gone does not keep it in
	 * memory.
	 */
	private RequestHandler requestHandler = new RequestHandler(ActivityDataShareDetails.this);

	/**
	 * Account state can change while this screen is open; each local broadcast redraws the whole
	 * UI from the new data.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUI();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datashare_details);
		
		// Pads the title bar by the status bar height so it sits below it; the insets are consumed
		// so children are not padded again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ds_details_titlebar), (v, insets) -> {
			v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		requestsPerformed = new HashMap<String, NetworkRequest>();

		container = (LinearLayout) findViewById(R.id.layout_options_container);
		loadingView = (View) findViewById(R.id.layout_loading);
		// The overlay swallows every touch, blocking taps on the options while a request or the
		// user info is pending.
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingTextView = (TextView) loadingView.findViewById(R.id.textView_loading);

		// Order matters: an option's position is its index in selectedOptionsIndexes and the tag
		// on its row. These localized labels are also the values saved to the server, so the
		// stored list is matched against the labels of the current language.
		dataOptions = new ArrayList<String>();
		dataOptions.add(getString(R.string.activity_calendar_period));
		dataOptions.add(getString(R.string.advanced_fertility_text));
		dataOptions.add(getString(R.string.intimacy_text));
		dataOptions.add(getString(R.string.text_symptoms) + "/" + getString(R.string.text_moods));
		dataOptions.add(getString(R.string.text_weight));
		dataOptions.add(getString(R.string.activity_others_pills));
		dataOptions.add(getString(R.string.lifestyle_text));
		dataOptions.add(getString(R.string.notes_text));
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ds_details_titlebar);
		setBackgroundById(R.id.button_ds_details_back);
	}

	@Override
	protected void onResume() {
		super.onResume();

		applySkin();

		// Registered here and removed in onPause, so broadcasts are only received while the screen
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
				new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

		showUI();
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);

		// Cancelled requests come back as REQUEST_CANCELLED and are ignored by RequestHandler.
		PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsPerformed);
	}

	/**
	 * Show different UI according to the status of the invitation
	 * 
	 */
	private void showUI() {
		// With no user info the overlay stays up until a later broadcast or resume calls showUI
		// again.
		if (UserAccountEngine.userInfo == null)
			loadingView.setVisibility(View.VISIBLE);
		else
			loadingView.setVisibility(View.GONE);

		// The flags must be parsed before fillupOptions, which reads them to set each check mark.
		parseSelectedDataType();
		updateUI();
		fillupOptions();
	}

	/**
	 * Save the changed data types, then close current Activity
	 * 
	 * @param v
	 */
	public void onClickBack(View v) {
		// Closing goes through updateSharedDataTypes, which either leaves at once or waits for the
		// server reply before finishing.
		updateSharedDataTypes();
	}

	/**
	 * Resend the invitation to partner to approve
	 * 
	 * @param v
	 */
	public void onClickResendInvitation(View v) {
		loadingView.setVisibility(View.VISIBLE);

		// The overlay is hidden again when the reply arrives under the name "resendInvitation";
		// success does nothing else.
		NetworkRequest request = PartnerWebServiceManager.resendInvitation(requestHandler);
		PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "resendInvitation", request);
	}

	/**
	 * Disable sharing data with current partner
	 * 
	 * @param v
	 */
	public void onClickDisableSharing(View v) {
		loadingView.setVisibility(View.VISIBLE);

		NetworkRequest request = PartnerWebServiceManager.disableSharing(requestHandler);
		PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "disableSharing", request);
	}

	/**
	 * There are two possible status: 1: pending, 2: approved Show different UI
	 * according to them
	 * 
	 */
	private void updateUI() {
		// Any other status changes neither panel and leaves the layout defaults.
		if (CompanionInfo.getInstance().getStatus() == 1) {
			showPendingUI();
		} else if (CompanionInfo.getInstance().getStatus() == 2) {
			showActiveUI();
		}
	}

	private void showPendingUI() {
		findViewById(R.id.layout_ds_details_pending).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_ds_details_active).setVisibility(View.GONE);
		((Button) findViewById(R.id.button_ds_details_done)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textview_ds_details_pendingnote)).setText(
				getString(R.string.settings_datashare_details_sharingmessage, CompanionInfo.getInstance().getEmail()));
	}

	private void showActiveUI() {
		findViewById(R.id.layout_ds_details_pending).setVisibility(View.GONE);
		findViewById(R.id.layout_ds_details_active).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.button_ds_details_done)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textview_ds_details_approvednote)).setText(
				getString(R.string.settings_datashare_details_sharingmessage, CompanionInfo.getInstance().getEmail()));
	}

	/**
	 * Example: a stored list holding the first and third labels sets flags 0 and 2, and labels not
	 * found in dataOptions are skipped. An empty stored string splits into one empty element,
	 * matches nothing and leaves every flag false. The default set is used only when userInfo is
	 * null.
	 */
	private void parseSelectedDataType() {
		String[] selectedDataTypes = null;
		if (UserAccountEngine.userInfo != null)
			selectedDataTypes = UserAccountEngine.userInfo.getCompanionDataTypesShared().split(",");

		if (selectedDataTypes != null && selectedDataTypes.length > 0) {
			selectedOptionsIndexes = new boolean[dataOptions.size()];

			for (String type : selectedDataTypes) {
				int index = dataOptions.indexOf(type);
				if (index >= 0 && index < selectedOptionsIndexes.length)
					selectedOptionsIndexes[index] = true;
			}
		} else
			// Select all options by default except the last one, notes.
			selectedOptionsIndexes = new boolean[] { true, true, true, true, true, true, true, false };
	}

	/**
	 * Joins the labels of the set flags in dataOptions order; flags 0 and 2 give "first,third".
	 * The trailing comma is removed, and with nothing selected the result is an empty string.
	 */
	private String formSelectedDataType() {
		StringBuilder aString = new StringBuilder();

		for (int i = 0; i < dataOptions.size(); i++) {
			if (selectedOptionsIndexes[i]) {
				aString.append(dataOptions.get(i));
				aString.append(",");
			}
		}

		if (aString.length() > 0)
			aString.deleteCharAt(aString.length() - 1);

		return aString.toString();
	}

	/**
	 * Generate the options dynamically
	 * 
	 */
	private void fillupOptions() {
		// Children alternate row and separator, so option i's row sits at child 2*i; option 3 is
		// at child 6. The first call inflates each row and its separator, and later calls find the
		// existing rows and only refresh their check marks.
		for (int i = 0, j = 0; container != null && i < dataOptions.size(); i++, j += 2) {
			View rowView = (View) container.getChildAt(j);
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				rowView = (View) inflater.inflate(R.layout.list_item_generic_checkmark, null);
				// The tag holds the option index, which the click listener and
				// selectDeselectOption read back.
				rowView.setTag(i);

				// Show options
				String name = dataOptions.get(i);
				TextView textView = (TextView) rowView.findViewById(R.id.textview_generic_name_bold);
				textView.setText(name);
				textView.setTypeface(null, Typeface.NORMAL);
				RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				// Density is scaled before truncating to int, e.g. density 1.5 gives a margin of 30
				// px and 3.0 gives 60 px.
				layoutParam.leftMargin = (int) (20 * CommonUtils.getDensity());

				rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int index = Integer.valueOf(v.getTag().toString()).intValue();

						// Index 0, the first option, is never toggled by a tap, so its flag stays
						// as parsed.
						if (index > 0) {
							// The flag is flipped first so that redrawing the row reads the new
							// state.
							saveSelectDeselectOption(index);
							selectDeselectOption(v);
						}
					}
				});

				container.addView(rowView);

				// No separator follows the last row, and this keeps every row at an even child
				// position.
				if (i < dataOptions.size() - 1) {
					// Add a separator line below one item
					View separator = inflater.inflate(R.layout.separator_line_lightgray, null);
					container.addView(separator);
				}
			}
			selectDeselectOption(rowView);
		}
	}

	/**
	 * Get the selected state of the option
	 * 
	 * @param index
	 * @return boolean
	 */
	private boolean isOptionSelected(int index) {
		return selectedOptionsIndexes[index];
	}

	/**
	 * Select the corresponding check mark if the option is selected, otherwise
	 * deselect it
	 * 
	 * @param row
	 */
	private void selectDeselectOption(View row) {
		// The row's tag must be the option index set in fillupOptions; an unselected row's icon is
		// hidden with GONE.
		if (row != null) {
			int index = Integer.valueOf(row.getTag().toString()).intValue();
			boolean isSelected = isOptionSelected(index);
			ImageView icon = (ImageView) row.findViewById(R.id.imageview_selected_item);

			if (isSelected)
				icon.setVisibility(View.VISIBLE);
			else
				icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggle the state of the option between select and deselect
	 * 
	 * @param index
	 */
	private void saveSelectDeselectOption(int index) {
		selectedOptionsIndexes[index] = !selectedOptionsIndexes[index];
	}

	private void updateSharedDataTypes() {
		// Changes are sent only while the partner service reports no update in progress; otherwise
		// the screen closes without saving.
		if (PartnerWebServiceEngine.getInstance()
				.getServiceStatus() == PartnerWebServiceEngine.PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE) {

			String updatedDataTypes = formSelectedDataType();

			// The comparison ignores case, so a list that differs only in case counts as unchanged
			// and the screen just closes.
			if (UserAccountEngine.userInfo != null
					&& !updatedDataTypes.equalsIgnoreCase(UserAccountEngine.userInfo.getCompanionDataTypesShared())) {
				loadingView.setVisibility(View.VISIBLE);
				loadingTextView.setText(getString(R.string.sending_text));

				// The local copy changes once the server accepts the update.
				pendingDataTypes = updatedDataTypes;
				// Builds the form body "user[shared_data_types]=" followed by the comma-separated
				// labels.
				String urlEncoded = getUserInfoFromUI("user[shared_data_types]=", updatedDataTypes);
				NetworkRequest request = UserAccountEngine.updateUserWithInfo(urlEncoded, requestHandler);

				PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "updateUserWithInfo",
						request);
			} else {
				onBackPressed();
			}
		} else {
			onBackPressed();
		}
	}

	private String getUserInfoFromUI(String field, String destVal) {
		return field + destVal;
	}

	/**
	 * Hides the overlay, then acts on the request name; for "resendInvitation" nothing else
	 * happens and the screen stays open.
	 */
	private void processCorrectResponse(String responseString, String requestName) {
		loadingView.setVisibility(View.GONE);

		if (requestName.equalsIgnoreCase("disableSharing")) {
			// check response "companion_sharing_disabled"
			try {
				JSONObject responseObj = new JSONObject(responseString);
				// A missing or non-boolean flag reads as false and is reported as an error.
				boolean secceed = responseObj.optBoolean("companion_sharing_disabled");

				if (secceed) {
					PartnerWebServiceEngine.getInstance().hasDisabledSharing();
					finish();
				} else
					processErrorResponse(null, requestName);
			} catch (JSONException e) {
				e.printStackTrace();
				processErrorResponse(null, requestName);
			}
		} else if (requestName.equalsIgnoreCase("updateUserWithInfo")) {
			// The new list is stored only after the server accepted it; companion data is then
			// uploaded and the screen closes.
			if (UserAccountEngine.userInfo != null)
				UserAccountEngine.userInfo.setCompanionDataTypesShared(pendingDataTypes);
			PartnerWebServiceEngine.getInstance().uploadCompanionData();
			finish();
		}
	}

	/**
	 * Example: a body of {"error":{"code":42}} makes the title the error label followed by "(42)".
	 * A null or unparsable body keeps the plain title.
	 */
	private void processErrorResponse(String errorString, String requestName) {
		loadingView.setVisibility(View.GONE);

		// There was a problem
		String alertMessage = getString(R.string.activity_backup_custom_dialog_there_was);
		String alertTitle = getString(R.string.error);
		try {
			if (errorString != null) {
				JSONObject obj = new JSONObject(errorString);
				JSONObject innerObj = obj.getJSONObject("error");
				int errorNum = innerObj.getInt("code");
				alertTitle += "(" + errorNum + ")";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showFailureAlertWithTitleAndMessage(alertTitle, alertMessage);
	}

	private static class RequestHandler extends Handler {
		WeakReference<ActivityDataShareDetails> parentReference;

		public RequestHandler(ActivityDataShareDetails parent) {
			parentReference = new WeakReference<ActivityDataShareDetails>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Cancelled replies are dropped, so no callback runs after onPause cancelled the
			// requests.
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
				return;

			// The reply is a map carrying http_status, request_name and input_stream, the response
			// body.
			Map res = (Map) msg.obj;
			int httpStatus = Integer.valueOf(res.get("http_status").toString());
			// The name identifies the entry in requestsPerformed, which is removed there before
			// the reply is processed.
			String requestName = String.valueOf(res.get("request_name"));

			// remove the previous request
			PartnerWebServiceEngine.getInstance().removeServerRequest(parentReference.get().requestsPerformed,
					requestName, true);

			String result = null;
			Object ret = res.get("input_stream");
			if (ret != null)
				result = ret.toString();

			// Only 200 and 201 count as success; every other status goes to processErrorResponse
			// with the body.
			if (httpStatus == 200 || httpStatus == 201)
				parentReference.get().processCorrectResponse(result, requestName);
			else
				parentReference.get().processErrorResponse(result, requestName);
		}
	}
}
